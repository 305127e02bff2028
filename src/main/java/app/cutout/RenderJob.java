package app.cutout;

import app.selection.SubjectSelection;

import java.io.File;

/**
 * One cut-out request: the source, its start and length in seconds, the frame rate and height asked
 * for, the prompt, the weight of the previous frame's mask, and the output folder and name.
 */
public final class RenderJob {
   public final String source;
   public final double startTime;
   public final double length;
   public final double fps;
   public final int height;
   public final SubjectSelection prompt;
   public final double smoothing;
   public final File outDir;
   public final String outName;

   /**
    * Stores every argument unchecked. Fields reached only through getters are read as they were
    * constructed.
    */
   public RenderJob(String source, double startTime, double length, double fps, int height, SubjectSelection prompt, double smoothing, File outDir, String outName) {
      super();
      this.source = source;
      this.startTime = startTime;
      this.length = length;
      this.fps = fps;
      this.height = height;
      this.prompt = prompt;
      this.smoothing = smoothing;
      this.outDir = outDir;
      this.outName = outName;
   }

   public final double getLength() {
      return this.length;
   }

   public final double getFps() {
      return this.fps;
   }

   public final int getHeight() {
      return this.height;
   }

   public final File getOutDir() {
      return this.outDir;
   }

   public final String getOutName() {
      return this.outName;
   }

   public final double getStartTime() {
      return this.startTime;
   }

   public final double getSmoothing() {
      return this.smoothing;
   }
}
