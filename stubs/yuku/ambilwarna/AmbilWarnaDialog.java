// Stand-in for the AmbilWarna colour picker library (yuku.ambilwarna.AmbilWarnaDialog): a dialog
// with the colour picked so far above two rows of colour swatches. A tap on a swatch picks it,
// OK returns the picked colour through onOk, Cancel calls onCancel.
package yuku.ambilwarna;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Unlike AmbilWarna, whose dialog picks any colour from a hue bar and a saturation-value square,
 * this stub offers only the ten COLORS swatches in rows of five, besides the initial colour kept
 * until a swatch is tapped.
 */
public class AmbilWarnaDialog {

    public interface OnAmbilWarnaListener {

        void onOk(AmbilWarnaDialog dialog, int color);

        void onCancel(AmbilWarnaDialog dialog);
    }

    private static final int[] COLORS = {Color.RED, 0xFFFF8800, Color.YELLOW, Color.GREEN, Color.CYAN,
            Color.BLUE, Color.MAGENTA, Color.WHITE, Color.GRAY, Color.BLACK};

    private AlertDialog dialog;
    private int color;

    public AmbilWarnaDialog(Context context, int initialColor, final OnAmbilWarnaListener listener) {
        this.color = initialColor;
        int size = (int) (48 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        final View picked = new View(context);
        picked.setBackgroundColor(color);
        layout.addView(picked, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, size));
        LinearLayout row = null;
        for (int i = 0; i < COLORS.length; i++) {
            if (i % 5 == 0) {
                row = new LinearLayout(context);
                layout.addView(row);
            }
            final int swatchColor = COLORS[i];
            View swatch = new View(context);
            swatch.setBackgroundColor(swatchColor);
            swatch.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    color = swatchColor;
                    picked.setBackgroundColor(color);
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(4, 4, 4, 4);
            row.addView(swatch, params);
        }
        dialog = new AlertDialog.Builder(context)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        listener.onOk(AmbilWarnaDialog.this, color);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        listener.onCancel(AmbilWarnaDialog.this);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface d) {
                        listener.onCancel(AmbilWarnaDialog.this);
                    }
                })
                .create();
    }

    public void show() {
        dialog.show();
    }
}
