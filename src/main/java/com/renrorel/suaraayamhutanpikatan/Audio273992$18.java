package com.renrorel.suaraayamhutanpikatan;

final class Audio273992$18 implements Runnable
{
  final Audio273992 audio;
  final AudioItem item;
  
  Audio273992$18(Audio273992 audio, AudioItem item) {
    this.audio = audio; this.item = item;
  }
  
  @Override
  public final void run() {
    // This path has no track info: all metadata is cleared and only the item's title and path are
    // kept.
    audio.removeDialog(3);
    Audio273992.access$5100(audio);
    Audio273992.access$5300(audio);
    audio.removeTitle = item.title;
    audio.artist = "";
    audio.album = "";
    audio.genre = "";
    audio.albumArt = "";
    audio.path = item.path;
    Audio273992.access$4900(audio);
    audio.loaded = true;
    audio.showDialog(2);
  }
}
