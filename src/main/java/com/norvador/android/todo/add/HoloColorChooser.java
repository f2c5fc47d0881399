/*
 * AlertDialog wrapping the holocolorpicker ColorPicker together with its saturation/value and
 * opacity bars. The constructor inflates the layout, links the bars to the picker, seeds them with
 * a starting color and registers itself as the change listener. Every change is copied into color
 * and passed on to mListener when that is set. Callers add the buttons and read getColor from
 * their own handler.
 */
package com.norvador.android.todo.add;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.LayoutInflater;
import android.view.View;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SVBar;
import com.norvador.android.todo.R;

public class HoloColorChooser extends AlertDialog implements ColorPicker.OnColorChangedListener {
    private ColorPicker picker;
    ColorPicker.OnColorChangedListener mListener;
    int color;

    private SVBar svBar;
    private OpacityBar opacityBar;

    public HoloColorChooser(Context context, int color, String title) {
        super(context);
        init(color, title);
    }


    private void init(int color, String title) {
        // Asks for an RGBA_8888 window surface, which includes an alpha channel for the opacity
        // bar to show.
        getWindow().setFormat(PixelFormat.RGBA_8888);

        setUp(color, title);
    }


    private void setUp(int color, String title) {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_holo_color_picker, null);

        setView(layout);
        setTitle(title);

        picker = (ColorPicker) layout.findViewById(R.id.picker);
        svBar = (SVBar) layout.findViewById(R.id.svbar);
        opacityBar = (OpacityBar) layout.findViewById(R.id.opacitybar);

        // Attaching the bars makes their adjustments change the picker's color and so reach
        // onColorChanged.
        picker.addSVBar(svBar);
        picker.addOpacityBar(opacityBar);

        // Event listener for getting color change.
        picker.setOnColorChangedListener(this);

        // The old center color is seeded too but then hidden, so only the current color shows in
        // the middle.
        picker.setColor(color);
        picker.setOldCenterColor(color);

        picker.setShowOldCenterColor(false);
        // Seeds the field so getColor returns the starting color if the user never moves the
        // picker.
        this.color = color;
    }


    @Override
    public void onColorChanged(int color) {
        this.color = color;
        if (mListener != null) {
            mListener.onColorChanged(color);
        }
    }


    public int getColor() {
        return color;
    }
}
