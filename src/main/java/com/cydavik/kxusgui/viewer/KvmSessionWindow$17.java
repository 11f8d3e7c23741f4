package com.cydavik.kxusgui.viewer;

import nn.pp.audiocore.AudioListener;
import nn.pp.audiocore.AudioListenerAdapter;

import org.eclipse.swt.widgets.Display;

/**
 * One-shot audio listener that removes itself on finish or failure, then reports through
 * handleAudioFailure.
 */
final class KvmSessionWindow$17 extends AudioListenerAdapter {
   private String name;
   private KvmSessionWindow outer;

   KvmSessionWindow$17(KvmSessionWindow outer, String name) {
      super();
      this.outer = outer;
      this.name = name;
   }

   @Override
   public final void onFinished(boolean success) {
      this.outer.audioCore.removeListener((AudioListener) this);
      Display display = this.outer.display;
      String name = this.name;
      // After finishing, whatever success is, the report runs on the UI thread after 1000 ms.
      // onFailed reports at once.
      display.timerExec(1000,
            () -> KvmSessionWindow.handleAudioFailure(this.outer, name));
   }

   @Override
   public final void onFailed(Exception e) {
      this.outer.audioCore.removeListener((AudioListener) this);
      KvmSessionWindow.handleAudioFailure(this.outer, this.name);
   }
}
