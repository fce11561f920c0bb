package events;

/**
 * A change that TasksController.notifyListeners passes on to its listeners.
 */
public class ChangeEvent {
}
