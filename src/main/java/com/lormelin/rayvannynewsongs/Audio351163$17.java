package com.lormelin.rayvannynewsongs;

final class Audio351163$17
    implements TrackInfoCallback
{

    Audio351163$17(Audio351163 audio351163, AudioItem audioitem)
    {
        outer = audio351163;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        
        // Dialog 3 is removed before dialog 2 is shown. A null result leaves artist, album and
        // year blank. The title and description always come from the item.
        outer.removeDialog(3);
        Audio351163.access$5300(outer);
        outer.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The shoutcast field is always cleared.
        outer.trackInfoShoutcast = "";
        outer.trackDescription = item.description;
        Audio351163.access$5100(outer);
        outer.showingTrackInfo = true;
        Audio351163.access$5500(outer);
        outer.showDialog(2);
    }

    final Audio351163 outer;
    final AudioItem item;
}
