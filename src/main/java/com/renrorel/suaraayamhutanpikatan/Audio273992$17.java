package com.renrorel.suaraayamhutanpikatan;

final class Audio273992$17 implements TrackInfoListener
{
  final Audio273992 audio;
  final AudioItem item;
  
  Audio273992$17(Audio273992 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo info) {
    // Dialog 3 is removed before any field changes, and dialog 2 is shown only after loaded is
    // set.
    audio.removeDialog(3);
    Audio273992.access$5100(audio);
    audio.removeTitle = item.title;
    // A null info clears artist, album and genre so no values from an earlier track remain.
    if (info != null) {
      audio.artist = info.artist;
      audio.album = info.album;
      audio.genre = info.genre;
    } else {
      audio.artist = "";
      audio.album = "";
      audio.genre = "";
    }
    // Album art is cleared whether or not track info arrived.
    audio.albumArt = "";
    audio.path = item.path;
    Audio273992.access$4900(audio);
    audio.loaded = true;
    Audio273992.access$5300(audio);
    audio.showDialog(2);
  }
}
