package unnamed;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;

/** One phone for all tests: the start test sees it start, the others go on from there. */
@RunWith(Suite.class)
@SuiteClasses({StartTest.class, MenuTest.class, PlayTest.class, WatchTest.class, ProgressTest.class, PlayerTest.class})
public class GameSuite {
}
