package com.mivorio.dev710560.app830305;

final class Audio364586$16 implements RemoteInfoTask.ResultListener {
    final Audio364586 this$0;
    private final AudioItem item;

    Audio364586$16(Audio364586 audio364586, AudioItem audioItem) {
        this.this$0 = audio364586;
        this.item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        this.this$0.showRemoteInfo(this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String result, int errorCode) {
        // Only error codes -3 and -1 keep the result in lastBadHtml. Other errors are ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.this$0.lastBadHtml = result;
        }
    }
}
