package com.renrorel.suaraayamhutanpikatan;

final class Audio273992$16 implements PlaylistLoader.PlaylistLoadListener {
  final Audio273992 audio;
  final AudioItem item;
  
  Audio273992$16(Audio273992 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onLoaded(LoadResult result) {
    // Passes the result on together with the item this listener was created for.
    Audio273992.access$3100(this.audio, this.item, result);
  }

  @Override
  public final void onError(String sumber, int message) {
    // Only codes -3 and -1 store the source text in errorMessage. All other codes are ignored.
    switch (message) {
      case -3:
      case -1:
        this.audio.errorMessage = sumber;
        break;
      default:
        break;
    }
  }
}
