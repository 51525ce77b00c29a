/*
 * Stand-in for the bundler's multime.misc.PublicKeys, which is served nowhere: the marker that the
 * bundler's canvases carry. No member of it is called.
 */
package multime.misc;

public interface PublicKeys {
}
