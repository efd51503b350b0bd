package events;

/**
 * EventBus event: the stored event notifications changed, so lists showing them should redraw.
 */
public final class EventUpdate {
}
