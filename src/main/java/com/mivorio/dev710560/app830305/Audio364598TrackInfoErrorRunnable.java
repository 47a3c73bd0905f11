/*
 * Removes dialog 3 and shows a long toast built from the unable_to_get_track_info string on the
 * held activity.
 */
package com.mivorio.dev710560.app830305;

import android.widget.Toast;

    //Tells the user that track info couldn't be fetched
    final class Audio364598_19 implements Runnable
    {
        final Audio364598 audio;

        Audio364598_19(Audio364598 audio)
        {
            this.audio = audio;
        }

        @Override
        public final void run()
        {
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
