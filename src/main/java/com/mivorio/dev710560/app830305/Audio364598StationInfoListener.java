/*
 * A callback tied to one Audio364598 and one AudioItem, handed to an ItemCallback so the outcome
 * of a lookup returns to the screen that asked for it.
 */
package com.mivorio.dev710560.app830305;

    // Passes the fetched result on to Audio364598.showTrackInfo and keeps the
    // text that comes with errors -3 and -1.
    final class Audio364598_16 implements ItemCallback.ResultListener
    {
        final Audio364598 audio;
        final AudioItem item;

        Audio364598_16(Audio364598 audio, AudioItem item)
        {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onResult(TrackResult result)
        {
            Audio364598.showTrackInfo(audio, item, result);
        }

        @Override
        public final void onError(String htmlString, int errorNumber)
        {
            // -3 and -1 fall through to the store below, while every other code returns and leaves
            // lastBadHtml as it was.
            switch (errorNumber)
            {
                case -3:
                case -1:
                    break;
                default:
                    return;
            }
            audio.lastBadHtml = htmlString;
        }
    }
