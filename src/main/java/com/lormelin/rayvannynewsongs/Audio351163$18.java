package com.lormelin.rayvannynewsongs;

final class Audio351163$18
    implements Runnable
{

    Audio351163$18(Audio351163 audio351163, AudioItem audioitem)
    {
        outer = audio351163;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Shows dialog 2 with only the item's title and description. The artist, album, year and
        // shoutcast fields are all blank.
        outer.removeDialog(3);
        Audio351163.access$5300(outer);
        Audio351163.access$5500(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackDescription = item.description;
        Audio351163.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio351163 outer;
    final AudioItem item;
}
