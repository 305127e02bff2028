package app.cutout;

import app.selection.SubjectSelection;

import java.io.File;

/**
 * Immutable snapshot of one render. Nothing ties duration or progress to startTime and endTime, so
 * whoever builds it must keep them consistent.
 */
public final class RenderJob {
   public final String source;
   public final double startTime;
   public final double endTime;
   public final double duration;
   public final int status;
   public final SubjectSelection preset;
   public final double progress;
   public final File outputFile;
   public final String outName;

   /**
    * Stores every argument unchecked. Fields reached only through getters are read as they were
    * constructed.
    */
   public RenderJob(String source, double startTime, double endTime, double duration, int status, SubjectSelection preset, double progress, File outputFile, String outName) {
      super();
      this.source = source;
      this.startTime = startTime;
      this.endTime = endTime;
      this.duration = duration;
      this.status = status;
      this.preset = preset;
      this.progress = progress;
      this.outputFile = outputFile;
      this.outName = outName;
   }

   public final double getEndTime() {
      return this.endTime;
   }

   public final double getDuration() {
      return this.duration;
   }

   public final int getStatus() {
      return this.status;
   }

   public final File getOutputFile() {
      return this.outputFile;
   }

   public final String getOutName() {
      return this.outName;
   }

   public final double getStartTime() {
      return this.startTime;
   }

   public final double getProgress() {
      return this.progress;
   }
}
