package com.prilelia.android.controller;

/**
 * A change to tasks that TasksController.sendTasksUpdated may tell of.
 */
public class TaskUpdate {
}
