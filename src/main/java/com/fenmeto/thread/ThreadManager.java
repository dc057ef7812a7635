/*
 * Spreads jobs over a pool of WorkerThread objects chosen round-robin by workerIndex, and can grow
 * or shrink the pool. addJob retries addJobInternal, which asks getNextWorker for a live worker
 * and then either pushes the job, creates a burst worker, or waits on the manager's monitor for
 * exhaustedWaitTime when the chosen worker is full. start launches pooled workers and may register
 * a JMX monitor; stop sets the stopping flag, which makes job and worker additions throw, and
 * finishes each worker with a share of the timeout. notifyJobComplete and notifyWorkComplete take
 * per-worker reports, feeding the job counters and trimming surplus workers. Most changes to the
 * pool and all waits and wake-ups use this object's monitor.
 */
package com.fenmeto.thread;

import com.fenmeto.thread.jmx.ThreadManagerMonitor;

import java.lang.management.ManagementFactory;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

/**
 * <p> The ThreadManager hands jobs offered by clients to a pool of
 * worker threads.
 *
 * Simple configuration and monitoring is provided
 *
 */
public class ThreadManager implements IManagedThreadManager
{

   private static final Logger logger = Logger.getLogger(ThreadManager.class);

   /**
    * Two minutes (1000 * 60 * 2 = 120000 ms): the shortest gap between exhausted-pool warnings for
    * a non-expandable pool when debug logging is off.
    */
   private static final long EXHAUSTED_LOG_PERIOD_MILLIS = 1000*60*2;

   /**
    * The pool, in round-robin order. Vector guards single calls; compound steps such as checking
    * the index and then reading it are also held under this manager's lock.
    */
   private final Vector<WorkerThread> workers = new Vector<WorkerThread>();
   /**
    * Set at the end of start and cleared at the end of stop; stop only finishes workers while this
    * is true.
    */
   private boolean started = false;
   /**
    * Must be set before any worker is built. It needs an accessible no-argument constructor and
    * must be a WorkerThread type, because createWorker instantiates and casts it.
    */
   private Class<?> workerClass;
   /**
    * Passed to init on each new worker only when non-null; resetWorkers passes it even when null.
    */
   private Map<String, String> defaultWorkerConfiguration;
   /**
    * When true, a full worker may trigger a burst worker, and notifyWorkComplete drops workers
    * above the maximum. A worker allocator's value overrides this in addJobInternal only.
    */
   private boolean expandable = false;
   /**
    * Set by stop and cleared by start. While true, addJobInternal, addWorker and createWorker all
    * throw.
    */
   private boolean stopping = false;
   /**
    * Copied, with workerMaxRetries, onto each worker as it is created, so changes affect only
    * later workers.
    */
   private boolean workerRetry = false;
   private int workerMaxRetries = 3;

   /**
    * Pool size above which a worker reporting all work complete is removed, in expandable mode.
    */
   private int maxWorkers = 10;
   /**
    * Ceiling on pool size when addJobInternal creates workers because the chosen one is full.
    */
   private int burstWorkers = 20;
   /**
    * A worker whose workload is at or above this is treated as full.
    */
   private int maxJobsPerWorker = 5;
   private long sleepBetweenJobs = 100;
   /**
    * Cap on getNextWorker's retry depth; attempts run from 0, so 100 allows up to 101 selections.
    */
   private int maxWorkerObtainRetries = 100;


   /**
    * Position of the next worker to hand out; wrapped to 0 when it runs past the pool size.
    */
   private volatile int workerIndex = 0;
   private long workerKillTimeout = 0;
   /**
    * Prefix for worker names; createWorker appends " #" and the pool size plus one, e.g. "Worker
    * #3" for a pool of two.
    */
   private String defaultWorkerName = "Worker";
   /**
    * Used in log lines and as the type key of the JMX ObjectName.
    */
   private String name;


   /**
    * jobsAssigned is bumped just before each push and jobsCompleted on each completion report;
    * their difference is the in-process count.
    */
   private final AtomicInteger jobsAssigned = new AtomicInteger();
   private final AtomicInteger jobsCompleted = new AtomicInteger();
   /**
    * Milliseconds of each wait on the monitor when the chosen worker is full and no worker can be
    * added.
    */
   private int exhaustedWaitTime = 100;
   /**
    * Upper bound on addJob attempts; any value of -1 or less means retry without limit.
    */
   private int exhaustedRetries = 100;
   private boolean jmxManaged = false;
   /**
    * Optional; when null, assignment, completion and purge are not reported.
    */
   private IJobListener jobListener;
   /**
    * Optional; when set, its expandable flag, burst count and maximum worker count replace this
    * manager's own.
    */
   private IWorkerAllocator workerAllocator;

   public ThreadManager ()
   {
      // With this constructor the class name becomes the name, and so also the JMX type key.
      name = this.getClass().getName();
   }

   public ThreadManager (String name)
   {
      this.name = name;
   }

   public synchronized void start() throws ThreadManagerException
   {
      logger.info("Starting thread manager [" + name + "]:["
            + this.getClass().getName() + "]");

      // A registration failure, such as a malformed name or a name already registered, is logged
      // and start still goes on to launch workers.
      if (this.isJmxManaged())
      {
         logger.info("Registering " + name + " poller with JMX");
         try
         {
            ThreadManagerMonitor threadManagerMBean = new ThreadManagerMonitor(
                  this);
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            ObjectName objectName = new ObjectName(
                  "com.fenmeto.thread.jmx:type=" + name);
            mbs.registerMBean(threadManagerMBean, objectName);
         }
         catch (Exception e)
         {
            logger.error("Error regsitering JMX", e);
         }
      }

      // Only workers added before start are started here. Workers created later are started by the
      // code that creates them. A manager started again after stop replaces its stopped workers.
      stopping = false;
      // stopping is cleared before this loop because createWorker throws while it is set, and
      // replacing stopped workers below calls createWorker.
      for (int i = 0; i < workers.size(); i++)
      {
         // A Thread that has already run cannot be started again, so a worker past the NEW state
         // is replaced in the same slot by a fresh one.
         if (workers.get(i).getState() != Thread.State.NEW)
         {
            try
            {
               workers.set(i, createWorker(null));
            }
            catch (WorkerThreadException e)
            {
               throw new ThreadManagerException(e);
            }
         }
         workers.get(i).start();
      }

      // Marked started only after every worker has been launched.
      setStarted(true);

      // Wakes threads waiting on this monitor, such as addJobInternal's exhausted-pool wait.
      notifyAll();
   }


   /**
    * Stops without a timeout.
    * 
    * @throws ThreadManagerException
    */
   public void stop() throws ThreadManagerException
   {
      // A zero timeout gives each worker a zero share; what finish does with zero is up to
      // WorkerThread.
      stop(0);
   }
   

   /**
    * The timeout is split evenly by integer division, and workers are finished one after another,
    * so the total is about the timeout: 10000 ms over 4 workers gives 2500 each, while 10 ms over
    * 4 gives 2 each.
    */
   public void stop (long timeout)
   {

      logger.info("Stopping thread manager [" + name + "]:"
            + "[" + this.getClass().getName() + "], Timeout ["
            + timeout + "]");

      // Set first, so jobs and workers offered during shutdown are refused rather than landing on
      // workers being finished.
      stopping = true;

      String errorMessage = null;

      try
      {

         // An empty pool skips the division, which would otherwise divide by zero.
         if (workers.size() > 0)
         {
            long incrementalTimeout = timeout / workers.size();

            if (isStarted())
            {

               if (workers != null && workers.size() > 0)
               {

                  WorkerThread t = null;
                  if (logger.isDebugEnabled())
                  {
                     for (int i = 0; i < workers.size(); i++)
                     {
                        t = workers.get(i);
                        logger.debug("Worker " + t.getName() + " has "
                              + t.getWorkload() + " jobs enqueued");
                     }
                  }

                  for (int i = 0; i < workers.size(); i++)
                  {
                     try
                     {
                        t = workers.get(i);
                        logger.info("Sending stop signal to " + t.getName()
                              + " who has " + t.getWorkload()
                              + " jobs enqueued");
                        t.finish(incrementalTimeout); // block for the
                        // incremental timeout
                     }
                     catch (WorkerThreadException ex)
                     {
                        // Collects failing worker names as "[Worker #1][Worker #3]" for the single
                        // error line below.
                        if (errorMessage == null)
                           errorMessage = "";
                        errorMessage = errorMessage + "[" + workers.get(i).getName()
                              + "]";
                     }

                  }
               }

            }

            if (errorMessage != null)
            {
               logger.error("The following worker threads failed to finish with the specified timeout of "
                     + timeout
                     + " milliseconds: "
                     + errorMessage);
            }
         }
      }
      finally
      {
         // If the manager was never started, no worker was finished above. Setting started and
         // calling stop(0) finishes each worker with a zero timeout; in that inner call started is
         // true, so it does not recurse again, and the flag is cleared afterwards.
         if (!isStarted())
         {
            logger.warn("Thread["
                  + getName()
                  + "] with DefaultWarkerName["
                  + this.getDefaultWorkerName()
                  + "]  was already set to started = false!  Setting started = true, and recursively stopping.");
            setStarted(true);
            stop(0);
         }
         setStarted(false);
      }
   }

   /**
    * Each element goes through addJob, so each may block and retry on its own. A null collection
    * is ignored; a null or non-Job element throws, leaving earlier elements already assigned.
    */
   public void addJobs(Collection<Job> jobs) throws ThreadManagerException
   {
      if (jobs != null)
      {
         Iterator<Job> i = jobs.iterator();
         Object job = null;
         while (i.hasNext())
         {
            job = i.next();
            if (job instanceof Job)
 
            {
               addJob((Job) job);
            }
            else
            {
               throw new ThreadManagerException("Jobs must be instance of " + Job.class.getName());
            }
         }
      }
   }

   /**
    * Returns only after the job is pushed, so a normal return is always true. Attempts are counted
    * from 1: with exhaustedRetries 100, the hundredth failed attempt makes count 100 and throws;
    * with 0 or 1 it throws after the first failure. With defaults each failure usually waits 100
    * ms, so this may block for about 10 seconds.
    */
   public boolean addJob(Job job) throws ThreadManagerException
   {
      int count = 1;
      boolean added = addJobInternal(job);
      while (!added)
      {
         if (this.exhaustedRetries > -1 && count >= this.exhaustedRetries)
         {
            throw new ThreadManagerException("Failed to assign job ["
                  + job.getId()
                  + "] to a worker after ["
                  + count
                  + "] attempts.  No free workers.");
         }
         if (logger.isDebugEnabled())
            logger.debug("Attempting to re-queue job ["
                  + job.getId()
                  + "] after pool exhaustion in non-expanding pool");

         added = addJobInternal(job);
         count++;
      }

      return added;
   }

   // Kept across calls so the exhausted-pool warning is throttled
   private long lastExhaustedLogTimeMillis = 0;

   /**
    * Makes one attempt and returns true only when the job was pushed. A false result means a wait
    * was made, and the next attempt gets a different worker because getNextWorker has already
    * advanced the index.
    */
   private boolean addJobInternal(Job job) throws ThreadManagerException
   {
      boolean okToAdd = false;

      // Thrown rather than returned false, so addJob does not retry it.
      if (stopping)
      {
         throw new ThreadManagerException(
               "Job added after stop called");
      }

      if (logger.isDebugEnabled())
         logger.debug("Adding job [" + job.getClass().getName() + ":"
               + job.getId() + "] to thread manager");

      WorkerThread t = getNextWorker(job);

      try
      {
         if (t.getWorkload() >= maxJobsPerWorker)
         {
            if (logger.isDebugEnabled())
               logger.debug("Selected worker is exhausted with "
                     + t.getWorkload()
                     + " jobs and a max of "
                     + this.maxJobsPerWorker);

            // A local copy, so the allocator's value can override the field for this attempt
            // without changing it.
            boolean expandable = isExpandable();
            if (this.getWorkerAllocator() != null)
               expandable = this.getWorkerAllocator().isExpandable();

            if (expandable)
            {

               int burstCount = getBurstWorkers();
               if (this.getWorkerAllocator() != null)
                  burstCount = this.getWorkerAllocator().getBurstWorkers();

               // With a burst count of 20 and 20 workers, this attempt waits instead of adding a
               // twenty-first worker.
               if (workers.size() < burstCount)
               {
                  if (logger.isDebugEnabled())
                     logger.debug("Synchronizing to create worker...");

                  synchronized (this)
                  {
                     if (logger.isDebugEnabled())
                        logger.debug(workers.size()
                              + " workers.. creating...");

                     // The new worker takes this job in place of the full one; it must be started
                     // and added, and createWorker throws if stop has begun.
                     t = createWorker(job);
                     t.start();
                     this.addWorker(t);
                     // Moves the cursor on so later jobs keep rotating through the pool.
                     shiftWorkerIndex();
                     okToAdd = true;
                     notifyAll();
                  }
               }
               else
               {
                  if (logger.isDebugEnabled())
                     logger.debug("Worker pool ["
                           + getName()
                           + "] exhausted.. waiting for "
                           + exhaustedWaitTime
                           + " milliseconds. Pool is expandable, but burst max has been reached.  Increase pool size or max jobs.");

                  synchronized (this)
                  {
                     try
                     {
                        // wait releases the monitor and may end early when another thread calls
                        // notifyAll. An interrupt ends the wait, clears the thread's interrupt
                        // status, and counts as a failed attempt.
                        this.wait(exhaustedWaitTime);
                     }
                     catch (InterruptedException e)
                     {
                     }
                  }
               }
            }
            else
            {
               long currentTimeMillis = System.currentTimeMillis();
               // Without debug logging, this warning appears at most once per
               // EXHAUSTED_LOG_PERIOD_MILLIS. With debug logging on, it appears on every exhausted
               // attempt.
               if (
                     (currentTimeMillis - lastExhaustedLogTimeMillis > EXHAUSTED_LOG_PERIOD_MILLIS) ||
                     logger.isDebugEnabled())
               {
                  lastExhaustedLogTimeMillis = currentTimeMillis;
                  logger.warn("Worker pool exhausted.. waiting for "
                        + exhaustedWaitTime
                        + " milliseconds. Pool is not expandable. "
                        + "Increase pool size or max jobs.");

               }

               synchronized (this)
               {
                  try
                  {

                     this.wait(exhaustedWaitTime);
                  }
                  catch (InterruptedException e)
                  {
                  }
               }
            }

         }
         else
         {
            okToAdd = true;
         }

         // Checked after any wait, because the worker may have ended meanwhile.
         if (!t.isAlive() || !t.isRunning())
         {
            throw new WorkerThreadException(
                  "Tried to allocate job to a worker that is not alive"
                        + " or in the process of shutting down, worker name: ["
                        + t.getName() + "]");
         }

      }
      catch (WorkerThreadException e)
      {
         // addJob does not catch this, so a dead or shutting-down worker ends its retry loop at
         // once.
         throw new ThreadManagerException("Unable to allocate job", e);
      }
      finally
      {
         // The push happens in this finally block, and only for an attempt marked okToAdd.
         if (okToAdd && t != null)
         {

            if (logger.isDebugEnabled())
               logger.debug("Attempting to allocate job ["
                     + job.getId() + "] to worker [" + t.getName()
                     + "]");

            // Counted before the push, so getJobsInProcess includes the job from this point.
            jobsAssigned.incrementAndGet();
            t.push(job);

            if (this.jobListener != null)
               this.jobListener.notifyJobAssigned(this, t, job);

            if (logger.isDebugEnabled())
               logger.debug("Job [" + job.getId()
                     + "] allocated to worker [" + t.getName() + "]");

         }
      }

      return okToAdd;

   }

   /**
    * With three workers the index moves 0, 1, 2, 0. Within this class it runs only after the pool
    * holds at least one worker, since a modulo by zero size throws ArithmeticException.
    */
   protected void shiftWorkerIndex()
   {
      if (workers == null)
      {
         workerIndex = 0;
      }
      else
      {
         workerIndex = ((workerIndex + 1) % workers.size());
      }

   }

   /**
    * Builds and configures a worker but neither starts it nor adds it to the pool; callers do
    * both. The job argument is not used here. notifyAll runs in the finally block, so waiters wake
    * even when creation fails.
    */
   public synchronized WorkerThread createWorker(Job job) throws WorkerThreadException
   {

      WorkerThread t;
      try
      {
         if (isStopping())
            throw new WorkerThreadException(
                  "Cannot create worker after stop has been called");

         t = (WorkerThread) workerClass.newInstance();
         String localName = defaultWorkerName + " #" + (workers.size() + 1);
         t.setName(localName);
         t.setRetry(workerRetry);
         t.setMaxRetries(this.workerMaxRetries);
         t.setSleepBetweenJobs(sleepBetweenJobs);
         t.setManager(this);
         if (defaultWorkerConfiguration != null)
         {
            t.init(defaultWorkerConfiguration);
         }
      }
      catch (InstantiationException e)
      {
         throw new WorkerThreadException(e);
      }
      catch (IllegalAccessException e)
      {
         throw new WorkerThreadException(e);
      }
      finally
      {
         notifyAll();
      }

      return t;
   }

   /**
    * Does not start the worker. Workers added before start are launched by start; later callers
    * start them before adding. The manager is set again so workers built elsewhere report back
    * here.
    */
   public synchronized void addWorker(WorkerThread worker) throws ThreadManagerException
   {
      if (stopping)
         throw new ThreadManagerException(
               "WorkerThread added after stop called");

      worker.setManager(this);
      workers.add(worker);
      notifyAll();
   }

   /**
    * The listener is told first, so if it throws, the completed count is not incremented.
    */
   protected void notifyJobComplete(WorkerThread worker, Job job)
   {
      if (jobListener != null)
         jobListener.notifyJobCompleted(this, worker, job);
      jobsCompleted.incrementAndGet();
   }

   /**
    * Returns true when the worker has been dropped from the pool. With a maximum of 10 and 12
    * workers, the next two reporting workers are removed (12 > 10, then 11 > 10) and the third is
    * kept. Expandability comes from this manager's flag even when an allocator is set.
    */
   protected synchronized boolean notifyWorkComplete(WorkerThread worker)
   {
      boolean suicide = false;

      if (logger.isDebugEnabled())
         logger.debug("Worker: " + worker.getName()
               + ": notified all work complete.");

      if (isExpandable())
      {
         int count = workers.size();
         int max = getMaxWorkers();
         if (this.getWorkerAllocator() != null)
            max = this.getWorkerAllocator().getMaxWorkers();

         if (count > max)
         {
            logger.warn("Destroying worker [" + worker.getName()
                  + "], max workers (" + max + ") reached.");
            // Removal can leave workerIndex at or past the new size; getNextWorker resets it to 0
            // in that case.
            workers.remove(worker);
            suicide = true;
         }
      }

      notifyAll();

      return suicide;
   }

   protected WorkerThread getNextWorker(Job job) throws ThreadManagerException
   {
      return getNextWorker(job, 0);
   }

   /**
    * Hands out the worker at the cursor, building the first worker lazily when the pool is empty.
    * A worker that is not both running and alive is replaced, and the method recurses with attempt
    * plus one until a live one is found or the cap is passed.
    */
   protected WorkerThread getNextWorker(Job job, int attempt)
            throws ThreadManagerException
   {
      if (attempt > maxWorkerObtainRetries)
      {
         throw new ThreadManagerException(
               "Failed to find an active worker after [" + this.maxWorkerObtainRetries + "] attempts");
      }


      if (logger.isDebugEnabled())
         logger.debug("Current index is " + workerIndex);

      WorkerThread object = null;

      // Under the manager's lock, so a worker that removes itself cannot shrink the list
      // between the index check and the get.
      synchronized (this)
      {
         // Wraps the cursor after workers have been removed.
         if (workerIndex >= workers.size())
            workerIndex = 0;

         if (workers.size() <= 0)
         {
            try
            {
               object = createWorker(job);
               object.start();
               addWorker(object);
            }
            catch (WorkerThreadException e)
            {
               throw new ThreadManagerException(e);
            }

         }
         else
         {
            object = workers.get(workerIndex);
         }

         shiftWorkerIndex();
      }

      // Checked outside the lock; a worker may still end after this check, which addJobInternal
      // checks again.
      if (object.isRunning() && object.isAlive())
      {
         return object;
      }
      else
      {

         synchronized (this)
         {
            logger.warn("Next worker was not running.  Trying to obtain another (attempt " + attempt + ")");

            // Once stop has begun, no replacement can be built, so the dead worker stays and the
            // recursion tries the next one.
            if (!isStopping())
            {
               workers.remove(object);

               try
               {
                  object = createWorker(job);
                  object.start();
                  addWorker(object);
               }
               catch (WorkerThreadException e)
               {
                  throw new ThreadManagerException(e);
               }
            }

            notifyAll();
            
         }

         attempt++;
         // The replacement sits at the end of the list, so the cursor may reach it only after
         // other workers.
         object = getNextWorker(job, attempt);
      }

      return object;
   }

   private void setStarted(boolean value)
   {
      started = value;
   }

   public boolean isStarted()
   {
      return started;
   }

   public int getNumWorkers()
   {
      return workers.size();
   }

   public Class<?> getWorkerClass()
   {
      return workerClass;
   }

   public void setWorkerClass(Class<?> workerClass)
   {
      this.workerClass = workerClass;
   }

   public boolean isExpandable()
   {
      return expandable;
   }

   public void setExpandable(boolean expandable)
   {
      this.expandable = expandable;
   }

   public int getMaxWorkers()
   {
      return maxWorkers;
   }

   public void setMaxWorkers(int maxSize)
   {
      this.maxWorkers = maxSize;
   }

   public long getWorkerKillTimeout()
   {
      return workerKillTimeout;
   }

   public void setWorkerKillTimeout(long workerKillTimeout)
   {
      this.workerKillTimeout = workerKillTimeout;
   }

   public Map<String, String> getDefaultWorkerConfiguration()
   {
      return defaultWorkerConfiguration;
   }

   public void setDefaultWorkerConfiguration(
         Map<String, String> defaultWorkerConfiguration)
   {
      this.defaultWorkerConfiguration = defaultWorkerConfiguration;
   }

   public String getDefaultWorkerName()
   {
      return defaultWorkerName;
   }

   public void setDefaultWorkerName(String defaultWorkerName)
   {
      this.defaultWorkerName = defaultWorkerName;
   }

   public int getBurstWorkers()
   {
      return burstWorkers;
   }

   public void setBurstWorkers(int burstWorkers)
   {
      this.burstWorkers = burstWorkers;
   }

   @Override
   public String getName()
   {
      return name;
   }

   public void setName(String name)
   {
      this.name = name;
   }

   /**
    * Sums queued jobs of live workers only; ended workers still in the pool add nothing.
    */
   public int getWorkload()
   {
      int size = 0;
      if (workers != null)
      {
         Iterator<WorkerThread> i = workers.iterator();
         WorkerThread worker = null;
         while (i.hasNext())
         {
            worker = i.next();
            if (worker.isAlive())
               size += worker.getWorkload();
         }
      }
      return size;
   }

   /**
    * Finishes each worker that isMalingering reports for jobTimeout, gathers its jobs, swaps in
    * one fresh worker for each, and then reassigns the gathered jobs through addJobs, which can
    * block or throw during stop.
    */
   public void fireMalingeringWorkers(long jobTimeout, long finishTimeout)
            throws ThreadManagerException
   {
      if (logger.isDebugEnabled())
         logger.debug("Looking for malingering workers to fire.");

      if (workers != null)
      {
         Iterator<WorkerThread> i = workers.iterator();
         WorkerThread worker = null;
         Collection<Job> jobs = null;
         Collection<WorkerThread> sacked = null;

         while (i.hasNext())
         {
            worker = i.next();

            if (worker.isMalingering(jobTimeout))
            {
               logger.warn("Worker [" + worker.getId()
                     + "] has been found to be malingering and will be fired!");
               if (sacked == null)
                  sacked = new LinkedList<WorkerThread>();
               sacked.add(worker);
               try
               {
                  worker.finish(finishTimeout);
               }
               catch (WorkerThreadException e)
               {
                  logger.error("Worker failed to finish up when asked",
                        e);
               }

               // The first non-null job collection becomes the accumulator, and later workers'
               // jobs are added into it.
               if (jobs == null)
                  jobs = worker.getJobs();
               else
               {
                  if (worker.getJobs() != null)
                     jobs.addAll(worker.getJobs());
               }
            }
         }

         if (sacked != null)
         {
            if (logger.isDebugEnabled())
               logger.debug("Sacking [" + sacked.size()
                     + "] workers for malingering");
            // Removed after the loop because changing the Vector while its iterator is open throws
            // ConcurrentModificationException.
            workers.removeAll(sacked);

            // One replacement for each removed worker keeps the pool size, except where a creation
            // fails and is only logged.
            for (int count = 0; count < sacked.size(); count++)
            {
               try
               {
                  WorkerThread replacement = this.createWorker(null);
                  replacement.start();
                  this.addWorker(replacement);
               }
               catch (WorkerThreadException e)
               {
                  logger.error("Error creating worker during malingering check",
                        e);
               }
            }
         }

         if (jobs != null)
         {
            if (logger.isDebugEnabled())
               logger.debug("Adding [" + jobs.size()
                     + "] jobs reallocated from sacked workers");
            this.addJobs(jobs);
         }
      }
   }

   public int getMaxJobsPerWorker()
   {
      return maxJobsPerWorker;
   }

   public void setMaxJobsPerWorker(int maxJobsPerWorker)
   {
      this.maxJobsPerWorker = maxJobsPerWorker;
   }

   /**
    * Re-initialises every worker with the current default configuration, including null, unlike
    * createWorker, which skips init for a null configuration.
    */
   public synchronized void resetWorkers() throws WorkerThreadException
   {
      WorkerThread w = null;
      for (Iterator<WorkerThread> i = workers.iterator(); i.hasNext();)
      {
         w = i.next();
         w.init(this.defaultWorkerConfiguration);
      }

      notifyAll();
   }

   /**
    * Returns the total count reported by each worker's purgeJobs and resets the listener's count.
    * The manager's own assigned and completed counters are left as they are.
    */
   public synchronized int purgeAllJobs()
   {
      int purged = 0;
      if (workers != null)
      {
         WorkerThread w = null;
         for (Iterator<WorkerThread> i = workers.iterator(); i.hasNext();)
         {
            w = i.next();
            purged = purged + w.purgeJobs();
         }

         notifyAll();

      }
      if (this.jobListener != null)
      {
         logger.warn("Resetting count inside job listener to 0 from "
               + this.jobListener.countJobsRemaining() + " jobs");
         this.jobListener.resetJobs();
      }
      return purged;
   }

   public boolean isStopping()
   {
      return stopping;
   }

   protected Vector<WorkerThread> getWorkers()
   {
      // Returns the live pool, not a copy; changes made through it affect round-robin and
      // trimming.
      return workers;
   }

   public int getJobsAssigned()
   {
      return jobsAssigned.get();
   }


   public int getJobsCompleted()
   {
      return jobsCompleted.get();
   }

   public int getJobsInProcess()
   {
      // With 50 assigned and 45 completed this gives 5. The two counters are read separately, so a
      // value taken during activity may mix two moments.
      return jobsAssigned.get() - jobsCompleted.get();
   }

   public boolean isWorkerRetry()
   {
      return workerRetry;
   }

   /**
    * Like setWorkerMaxRetries and setSleepBetweenJobs, this affects only workers created
    * afterwards, because createWorker copies the value.
    */
   protected void setWorkerRetry(boolean workerRetry)
   {
      this.workerRetry = workerRetry;
   }

   public int getWorkerMaxRetries()
   {
      return workerMaxRetries;
   }

   protected void setWorkerMaxRetries(int workerMaxRetries)
   {
      this.workerMaxRetries = workerMaxRetries;
   }

   public int getExhaustedWaitTime()
   {
      return exhaustedWaitTime;
   }

   public void setExhaustedWaitTime(int exhaustedWaitTime)
   {
      this.exhaustedWaitTime = exhaustedWaitTime;
   }

   public int getExhaustedRetries()
   {
      return exhaustedRetries;
   }

   /**
    * Any value of -1 or less lets addJob retry without limit.
    */
   public void setExhaustedRetries(int exhaustedRetries)
   {
      this.exhaustedRetries = exhaustedRetries;
   }

   public int getMaxWorkerObtainRetries()
   {
      return maxWorkerObtainRetries;
   }

   public void setMaxWorkerObtainRetries(int maxWorkerObtainRetries)
   {
      this.maxWorkerObtainRetries = maxWorkerObtainRetries;
   }

   public IJobListener getJobListener()
   {
      return jobListener;
   }

   public void setJobListener(IJobListener jobListener)
   {
      this.jobListener = jobListener;
   }

   public IWorkerAllocator getWorkerAllocator()
   {
      return workerAllocator;
   }

   public void setWorkerAllocator(IWorkerAllocator workerAllocator)
   {
      this.workerAllocator = workerAllocator;
   }

   public long getSleepBetweenJobs()
   {
      return sleepBetweenJobs;
   }

   public void setSleepBetweenJobs(long sleepBetweenJobs)
   {
      this.sleepBetweenJobs = sleepBetweenJobs;
   }

   public boolean isJmxManaged()
   {
      return jmxManaged;
   }

   public void setJmxManaged(boolean jmxManaged)
   {
      this.jmxManaged = jmxManaged;
   }

   @Override
   public int numberOfActiveWorkers()
   {
      return getNumWorkers();
   }

   @Override
   public int numberOfAssignedJobs()
   {
      return getJobsAssigned();
   }

   @Override
   public int numberOfWorkersDestroyed()
   {
      // No count of destroyed or created workers is kept, so both of these return -1.
      return -1;
   }

   @Override
   public int numberOfWorkersCreated()
   {
      return -1;
   }

   @Override
   public int numberOfJobsCompleted()
   {
      return getJobsCompleted();
   }


   @Override
   public Map<String,Object> generateReport()
   {
      Map<String,Object> report = new HashMap<String,Object>();
      //TODO: This will throw ConcurrentModificationException if run while
      //workers are being added or removed
      for (WorkerThread worker: this.workers)
      {
         Map<String,Object> workerDescription = worker.describeCurrentJob();
         // Keyed by worker name, so workers sharing a name leave only the last one's description.
         report.put(worker.getName(), workerDescription);
      }
      return report;
   }
}
