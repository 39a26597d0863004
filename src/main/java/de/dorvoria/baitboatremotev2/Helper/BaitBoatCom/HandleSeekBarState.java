/*
 * Builds a SeekBar listener that keeps a text view showing "progress/max" (for example "35/100")
 * and posts MESSAGE_SEEKBAR_CHANGED to the given Handler, with the SeekBar as the message object.
 * It posts on every progress change and again when a touch ends.
 */
package de.dorvoria.baitboatremotev2.Helper.BaitBoatCom;

import android.os.Handler;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import de.dorvoria.baitboatremotev2.R;

public class HandleSeekBarState {

    /**
     * The returned listener captures the view, text view ID and handler. It looks up the text view
     * on each change, so that view must hold it at that time.
     */
    public static SeekBar.OnSeekBarChangeListener createSeekbarListener(final View view, final int textViewID, final Handler mHandler) {
        return new SeekBar.OnSeekBarChangeListener() {
            int progress = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                progress = progresValue;
                final TextView textView = (TextView) view.findViewById(textViewID);
                textView.setText(progress + "/" + seekBar.getMax());
                // fromUser is not checked, so progress set from code also updates the text and
                // posts a message.
                mHandler.obtainMessage(BaitBoatComHelper.MESSAGE_SEEKBAR_CHANGED, -1, -1, seekBar).sendToTarget();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                SeekBar mSeekBar1, mSeekBar2, mSeekBar3, mSeekBar4, mSeekBar5, mSeekBar6;
                mSeekBar1 = (SeekBar) view.findViewById(R.id.seekBar);
                mSeekBar2 = (SeekBar) view.findViewById(R.id.seekBar2);
                mSeekBar3 = (SeekBar) view.findViewById(R.id.seekBar3);
                mSeekBar4 = (SeekBar) view.findViewById(R.id.seekBar4);
                mSeekBar5 = (SeekBar) view.findViewById(R.id.seekBar5);
                mSeekBar6 = (SeekBar) view.findViewById(R.id.seekBar6);

                // Posting again on release sends the resting value once more after a drag.
                mHandler.obtainMessage(BaitBoatComHelper.MESSAGE_SEEKBAR_CHANGED, -1, -1, seekBar).sendToTarget();
            }
        };
    }
}
