package com.mivorio.dev710560.app830305;

import android.widget.Toast;

final class Audio364583$19 implements Runnable {
        final /* synthetic */ Audio364583 this$0;
        
        Audio364583$19(Audio364583 arg0) {
                super();
                this$0 = arg0;
        }

        @Override
        public final void run() {
                this$0.removeDialog(3);
                Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
        }
}
