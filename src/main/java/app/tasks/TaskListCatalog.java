package app.tasks;

/**
 * Another name of TasksService2, under which TasksService names its TaskListEntry.
 */
public interface TaskListCatalog extends TasksService2 {
}
