/*
 * Adapts the Random returned by getRandom to nextInt. getRandom is called on every nextInt, so a
 * subclass may supply a different Random each time.
 */
package random;

import java.util.Random;

public abstract class RandomBackedSource extends RandomSource
{

    public RandomBackedSource()
    {
        super(0);
    }

    public abstract Random getRandom();

    @Override
    public final int nextInt(int bound)
    {
        return getRandom().nextInt(bound);
    }
}
