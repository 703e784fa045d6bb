/*
 * Random source whose nextInt forwards to the shared RandomSource.PROVIDER, read on each call.
 */
package random;

import java.io.Serializable;

public final class DelegatingRandomSource extends RandomSource
    implements Serializable
{

    public DelegatingRandomSource()
    {
        super(0);
    }

    @Override
    public final int nextInt(int bound)
    {
        return RandomSource.PROVIDER.nextInt(bound);
    }
}
