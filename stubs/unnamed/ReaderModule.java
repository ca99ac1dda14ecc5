package unnamed;

/**
 * Stand-in for the in-app browser's ReaderModule, named only as an injection target by AppComponent; it
 * has no members.
 */
public class ReaderModule {
}
