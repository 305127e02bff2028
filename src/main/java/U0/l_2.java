package U0;

import java.util.List;

/** media3-transformer's Composition: a is its sequences. */
public final class l_2 {
    public List a;
}
