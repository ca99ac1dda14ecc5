package unnamed;

/**
 * Stand-in for the in-app browser's DataModule, named only as an injection target by AppComponent; it
 * has no members.
 */
public class DataModule {
}
