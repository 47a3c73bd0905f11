package com.mivorio.dev710560.app830305;

/**
 * Receives the remote track-info result for one item on behalf of the Audio364583 instance.
 */
final class Audio364583$16 implements RemoteInfoTask.ResultListener {
        final /* synthetic */ AudioItem val$item;
        final /* synthetic */ Audio364583 this$0;
        
        Audio364583$16(Audio364583 arg0, AudioItem arg1) {
                super();
                this$0 = arg0;
                val$item = arg1;
        }

        @Override
        public final void onResult(ShoutcastInfo info) {
                this$0.showTrackInfo(val$item, info);
        }

        @Override
        public final void onError(String errorString, int requestStatus) {
                // Only these two request statuses keep the error text in lastBadHtml; any other
                // failure is ignored.
                if (requestStatus == -3
                                || requestStatus == -1) {
                        this$0.lastBadHtml = errorString;
                }
        }
}
