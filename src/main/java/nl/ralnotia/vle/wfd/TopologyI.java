package nl.ralnotia.vle.wfd;

/**
 * A workflow topology, as Configuration.getAction takes it.
 */
public interface TopologyI {
}
