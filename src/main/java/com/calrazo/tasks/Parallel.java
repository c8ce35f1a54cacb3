/*
 * Starts every given callable as a task through TaskFactory, hands the list of started tasks to
 * Task.whenAll and returns the task it produces. The test method shows how to read a single result
 * back.
 */
package com.calrazo.tasks;

import com.calrazo.tasks.util.concurrent.Task;
import com.calrazo.tasks.util.concurrent.TaskFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

public class Parallel
{
	public static <T>Task<List<Task<T>>> Invoke(Callable<T>... calls)
	{
		List<Task<T>> taskList = new ArrayList<Task<T>>();
		for (Callable<T> call: calls)
		{
			taskList.add(TaskFactory.startNew(call));
		}

		Task<List<Task<T>>> taskResult = Task.whenAll(taskList);
		return taskResult;
	}

	public static void test() throws ExecutionException, InterruptedException {
		Task<List<Task<String>>> taskResult = Parallel.Invoke(new Callable<String>() {
				@Override
				public String call() throws Exception
				{
					return null;
				}
			},
			new Callable<String>()
			{
				@Override
				public String call() throws Exception
				{
					return null;
				}
			}
		);

		// The outer get yields the task list, and index 0 is the first callable's task, whose get
		// returns null here.
		Task<String> t = taskResult.get().get(0);
		String s = t.get();
	}
}
