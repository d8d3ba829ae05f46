package com.lormelin.rayvannynewsongs;

final class Audio351163$16
    implements StreamMetadataTask.TrackListener
{

    Audio351163$16(Audio351163 audio351163, AudioItem audioitem)
    {
        outer = audio351163;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackData trackdata)
    {
        Audio351163.access$3300(outer, item, trackdata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // For codes -1 and -3 the message is kept in lastHtml. Every other code is ignored.
        switch (i)
        {
        default:
            break;

        case -1: 
        case -3: 
            outer.lastHtml = s;
            break;

        case -2: 
        case 0:
        case 1:
        case 2:
            break;
        }
    }

    final Audio351163 outer;
    final AudioItem item;
}
