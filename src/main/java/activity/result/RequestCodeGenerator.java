package activity.result;

import kotlin.jvm.internal.Lambda;

import kotlin.jvm.functions.Function0;

import kotlin.random.Random;

public final class RequestCodeGenerator extends Lambda implements Function0 {
   public static final RequestCodeGenerator INSTANCE = new RequestCodeGenerator();

   public RequestCodeGenerator() {
      super(0);
   }

   // Random request code of at least 65536, so it never collides with small hand-picked codes
   @Override
   public final Object invoke() {
      Random.Default.getClass();
      // nextInt(2147418112) gives 0 to 2147418111. Adding 65536 gives 65536 to 2147483647, so the
      // sum never overflows.
      return Random.Default.nextInt(2147418112) + 65536;
   }
}
