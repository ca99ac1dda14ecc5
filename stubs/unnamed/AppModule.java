package unnamed;

/**
 * Stand-in for the in-app browser's AppModule, named only as an injection target by AppComponent; it
 * has no members.
 */
public class AppModule {
}
