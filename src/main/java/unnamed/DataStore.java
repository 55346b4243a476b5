package unnamed;

/**
 * The game's data store, created once for every GameController.
 */
public final class DataStore
{
}
