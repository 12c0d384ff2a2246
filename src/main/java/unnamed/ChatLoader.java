package unnamed;

/** The data-file loader under the name the story chat uses; it is the shared AnimLoader. */
public class ChatLoader extends AnimLoader {

    public static ChatLoader getInstance() {
        return (ChatLoader)AnimLoader.getInstance();
    }
}
