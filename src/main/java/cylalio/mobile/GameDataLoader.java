package cylalio.mobile;

import java.io.DataInputStream;

/** Reads the game's own part of a map file's global block. */
public interface GameDataLoader {
    boolean loadGameData(DataInputStream dis) throws Exception;
}
