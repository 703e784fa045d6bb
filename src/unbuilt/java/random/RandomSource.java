/*
 * Abstract source of bounded ints with two shared instances built once at class load. DEFAULT
 * forwards to PROVIDER, which is a PlatformRandomSource when SdkInfo.version is null or at least
 * 34, and a LegacyRandomSource otherwise.
 */
package random;

import platform.PlatformRandomSource;
import sdk.SdkInfo;

public abstract class RandomSource
{

    public static final DelegatingRandomSource DEFAULT;
    public static final RandomBackedSource PROVIDER;

    public RandomSource()
    {
    }

    public abstract int nextInt(int i);

    public RandomSource(int i)
    {
    }

    static 
    {
        DEFAULT = new DelegatingRandomSource();
        PROVIDER = SdkInfo.version == null || SdkInfo.version.intValue() >= 34 ? new PlatformRandomSource() : new LegacyRandomSource();
    }
}
