package U0;

/** media3-transformer's TransformationRequest. */
public final class a0_2 {
}
