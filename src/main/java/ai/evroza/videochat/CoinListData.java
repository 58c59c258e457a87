package ai.evroza.videochat;

import com.dalveno.library.entry.WalletCoinEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * What the wallet home's coin list shows: the coins, and the mark text per coin symbol.
 */
public class CoinListData {
    public List<WalletCoinEntry> coins = new ArrayList<>();
    public HashMap<String, CoinMark> marks;
}
