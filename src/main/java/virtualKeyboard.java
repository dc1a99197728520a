/**
 * The on-screen keyboard under the name ScoreCanvas uses for its type.
 */
public class virtualKeyboard extends VKey
{
}
