package app.eink;

/** The observer type that EmptyObserver stands for; it has no members. */
public interface Observer {
}
