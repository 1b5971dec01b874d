/*
 * Runs submitted Runnables on worker threads that grow in number when the shared queue backs up
 * and shrink when workers find it empty. execute and every worker lock the queue Vector, which is
 * also the monitor for wait and notify. threads and threadCount change only under that lock.
 * shutdown drops pending tasks and wakes all workers, so each leaves its loop once its current
 * task ends.
 */
package org.sysavex.utils;

import java.util.Vector;

public class DynamicThreadPool
{

  private class Worker extends Thread
    {
      private final int index;

      public Worker(int index)
      {
          this.index = index;
      }

      public void run()
      {
          while (running)
          {
            Runnable r = null;
            synchronized (queue)
            {
             if (!queue.isEmpty())
             {
                 r = (Runnable) queue.elementAt(0);
                 queue.removeElementAt(0);
             }
             else
             {
               // Retires this worker when the queue is empty and the pool exceeds its floor plus
               // killThreshold: with min 2 and kill 1, a fourth thread retires. The last slot
               // moves into this one to keep the array dense. notify passes the wake-up on so
               // another idle worker can check too.
               if (threadCount > minThreads + killThreshold)
               {
                   threads[index] = threads[threadCount - 1];
                   threads[threadCount - 1] = null;
                   threadCount--;
                   queue.notify();
                   return;
               }

               try
               {
                   queue.wait();
               }
               catch (InterruptedException e)
               {
               }
             }
            }

            if (r != null)
            {
             try
             {
                 // A task that throws is dropped silently and the worker keeps looping.
                 r.run();
             }
             catch (Throwable t)
             {}
            }
          }
      }
    }

  private volatile boolean running = true;
  private final Vector queue = new Vector();
  private final int minThreads;
  private final int maxThreads;
  private final int threshold;
  private final int killThreshold;
  private final Thread[] threads;
  private int threadCount;

  public DynamicThreadPool(int min, int max, int createThreshold,int killThreshold)
  {
      minThreads = min;
      maxThreads = max;
      threshold = createThreshold;
      this.killThreshold=killThreshold;
      threads = new Thread[maxThreads];

      for (int i = 0; i < minThreads; i++)
      {
        threads[i] = new Worker(i);
        threads[i].start();
      }

      threadCount = minThreads;
  }

  public int activeThreads()
  {
    int i,count=0;
    for (i = 0; i < threads.length; i++)
    {
      if ((threads[i] != null)&&(threads[i].isAlive())) count++;
    }
    return count;
  }

  public void shutdown()
  {
    running = false;
    synchronized (queue)
    {
      queue.removeAllElements();
      queue.notifyAll();
    }
  }

  public void execute(Runnable r)
  {
    synchronized (queue)
    {
      // Adds a worker when there are none, or when the backlog has reached threshold, up to
      // maxThreads. With threshold 3 and three tasks waiting, the next call starts one.
      if ((threadCount == 0 || queue.size() >= threshold) && threadCount < maxThreads)
      {
        threads[threadCount] = new Worker(threadCount);
        threads[threadCount].start();
        threadCount++;
      }

      queue.addElement(r);
      queue.notify();
     }
  }
}
