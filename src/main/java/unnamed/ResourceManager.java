package unnamed;

/**
 * PageManager under the name that BookScreen uses for the image loaders and the frame update.
 */
public class ResourceManager extends PageManager {
}
