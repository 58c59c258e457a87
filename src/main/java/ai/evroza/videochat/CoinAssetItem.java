/*
 * Data holder for one coin asset: its name, BigDecimal balance, a color index, and six shared
 * color resources.
 */
package ai.evroza.videochat;

import java.math.BigDecimal;

public class CoinAssetItem
{
    public static int[] colorResIds = { R.color.lc, R.color.le, R.color.lg, R.color.ld, R.color.lf,
            R.color.lh };

    public BigDecimal balance;
    public String coinName;
    public int colorIndex;
}
