package app.tasks;

/**
 * Another name of TasksService2, under which CalDavTaskSync names its TaskListEntry.
 */
public interface TasksManager extends TasksService2 {
}
