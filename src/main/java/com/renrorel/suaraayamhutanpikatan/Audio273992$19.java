package com.renrorel.suaraayamhutanpikatan;

import android.widget.Toast;

final class Audio273992$19 implements Runnable 
{
  final Audio273992 audio;

  Audio273992$19(Audio273992 audio) {
    this.audio = audio;
  }
  
  @Override
  public final void run() 
  {
    audio.removeDialog(3);
    // A duration of 1 equals Toast.LENGTH_LONG.
    Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
  }
}
