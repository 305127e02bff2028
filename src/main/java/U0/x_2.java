package U0;

import java.util.List;

/** media3-transformer's EditedMediaItemSequence: a is its items. */
public final class x_2 {
    public List a;
}
