package ai.evroza.videochat;

import java.security.SecureRandom;
import java.util.Random;

/** One random source shared by the push channel. */
public class SharedRandom {
    public static final Random random = new SecureRandom();
}
