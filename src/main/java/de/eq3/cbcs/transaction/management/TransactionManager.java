/*
 * Runs transactions in five priority queues (0 to LOWEST_PRIORITY), each mapping a transaction ID
 * to the ID of its current task in FIFO order. queueTransaction adds entries and executeNextTasks
 * walks the queues, checks execution and starting constraints, and runs tasks, which are then kept
 * in activeTasks. A synchronous task's result is handled at once. An asynchronous task waits until
 * processTaskResponse matches a response to it. processTaskResult turns each TaskAction into
 * finishing, retrying or aborting, and finishTask either moves the queue entry on to the next task
 * or ends the transaction. Ending a transaction removes its entry through a reference that deletes
 * either by key or through the iterator that is walking that queue; subclasses supply transaction
 * lookup, deletion and an idle hook.
 */
package de.eq3.cbcs.transaction.management;

import de.eq3.cbcs.transaction.IQueueingConstraint;
import de.eq3.cbcs.transaction.IStartingConstraint;
import de.eq3.cbcs.transaction.IdGenerator;
import de.eq3.cbcs.transaction.Transaction;
import de.eq3.cbcs.transaction.TransactionFailureResult;
import de.eq3.cbcs.transaction.TransactionState;
import de.eq3.cbcs.transaction.task.IAsynchronousTask;
import de.eq3.cbcs.transaction.task.ISynchronousTask;
import de.eq3.cbcs.transaction.task.ITaskExecutionConstraint;
import de.eq3.cbcs.transaction.task.ITaskResponse;
import de.eq3.cbcs.transaction.task.IdentifiedTaskResponse;
import de.eq3.cbcs.transaction.task.Task;
import de.eq3.cbcs.transaction.task.TaskAction;
import de.eq3.cbcs.transaction.task.TaskExecutionMode;
import de.eq3.cbcs.transaction.task.TaskResult;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

public abstract class TransactionManager {
    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(TransactionManager.class);
    /**
     * Largest priority number; queues exist for 0 through this value, and 0 is walked first, so
     * smaller numbers run earlier.
     */
    public static final int LOWEST_PRIORITY = 4;
    /**
     * How many of the most recently aborted transaction IDs are kept, so late responses for them
     * are logged at debug instead of as warnings.
     */
    private static final int ABORTED_TRANSACTIONS_QUEUE_SIZE = 10;
    /**
     * Read once from a service property, defaulting to false; when true, queued transactions that
     * have not started are aborted once their time to live has expired.
     */
    private final boolean CHECK_TIME_TO_LIVE;
    private final String accessPointId;
    private final List<IQueueingConstraint> queueingConstraints = new ArrayList<>();
    private final List<IStartingConstraint> startingConstraints = new ArrayList<>();
    private final List<ITaskExecutionConstraint> executionConstraints = new ArrayList<>();
    /**
     * Priority to (transaction ID to current task ID); insertion order gives FIFO within a
     * priority, and re-putting an existing key keeps its place in that order.
     */
    private final Map<Integer, LinkedHashMap<Integer, Integer>> transactionsByPriority = new HashMap<>();
    /**
     * Tasks started and not yet finished or suspended, keyed by task ID; a queue entry whose task
     * ID is in here is skipped by the scheduler.
     */
    private final ConcurrentHashMap<Integer, Task> activeTasks = new ConcurrentHashMap<>();
    /**
     * Bounded FIFO of recently aborted transaction IDs, trimmed to ABORTED_TRANSACTIONS_QUEUE_SIZE
     * in processTaskResult.
     */
    private final Queue<Integer> abortedTransactions = new ArrayDeque<>();
    private boolean taskResponseWarningsEnabled = true;
    /**
     * Total last logged at debug level, so the same multiple of ten is not logged at debug again
     * on every pass.
     */
    private int loggedNumberOfTransactions = 0;
    
    public TransactionManager(String accessPointId) {
        this.accessPointId = accessPointId;
        // Every queue is created up front so getTransactionQueue returns a map for 0..4; any other
        // priority gets null, and queueing would fail with a NullPointerException.
        for (int i = 0; i <= LOWEST_PRIORITY; i++) {
            transactionsByPriority.put(i, new LinkedHashMap<Integer, Integer>());
        }
        CHECK_TIME_TO_LIVE = ServiceProperties.getBool(
                "Transaction.TimeToLive.Check", false);
    }
    
    public void addQueueingConstraint(IQueueingConstraint constraint) {
        queueingConstraints.add(constraint);
    }
    
    public void addStartingConstraint(IStartingConstraint constraint) {
        startingConstraints.add(constraint);
    }
    
    public void addExecutionConstraint(ITaskExecutionConstraint constraint) {
        executionConstraints.add(constraint);
    }
    
    protected String getAccessPointId() {
        return accessPointId;
    }
    
    public List<IQueueingConstraint> getQueueingConstraints() {
        return queueingConstraints;
    }
    
    /**
     * Returns the live map rather than a copy; callers add to and remove from it directly.
     */
    protected LinkedHashMap<Integer, Integer> getTransactionQueue(int priority) {
        return transactionsByPriority.get(priority);
    }
    
    protected ConcurrentHashMap<Integer, Task> getActiveTasks() {
        return activeTasks;
    }
    
    public boolean isTaskResponseWarningsEnabled() {
        return taskResponseWarningsEnabled;
    }
    
    public void setTaskResponseWarningsEnabled(boolean taskResponseWarningsEnabled) {
        // Logs unless warnings go from enabled to enabled: true to false logs, false to true logs,
        // true to true does not.
        if (!taskResponseWarningsEnabled || !this.taskResponseWarningsEnabled) {
            logger.debug("AP {}: Task response warnings enabled: {}", getAccessPointId(), taskResponseWarningsEnabled);
        }
        this.taskResponseWarningsEnabled = taskResponseWarningsEnabled;
    }
    
    /**
     * Returns the first constraint, in the order added, that refuses the transaction, or null if
     * all allow it; the queues are not changed, and a fresh transaction list is built for each
     * constraint checked.
     */
    public IQueueingConstraint checkQueueingConstraints(Transaction transaction) {
        for (IQueueingConstraint constraint : getQueueingConstraints()) {
            if (!constraint.isQueueingPossible(transaction, getAllTransactions())) {
                return constraint;
            }
        }
        return null;
    }
    
    /**
     * Lists queued transactions from priority 0 to LOWEST_PRIORITY and in FIFO order within each
     * priority; whatever getTransaction returns is added, null included.
     */
    private List<Transaction> getAllTransactions() {
        List<Transaction> allTransactions = new ArrayList<>();
        for (int priority = 0; priority <= LOWEST_PRIORITY; priority++) {
            for (Map.Entry<Integer, Integer> entry : getTransactionQueue(priority).entrySet()) {
                allTransactions.add(getTransaction(entry.getKey()));
            }
        }
        return allTransactions;
    }
    
    public void queueTransaction(Transaction transaction) {
        // Only Initialized transactions enter a queue, keyed by transaction ID with the first task
        // as the current one; in either case the scheduler runs afterwards with status logging.
        if (transaction.getState() == TransactionState.Initialized) {
            logger.trace("AP {}: Transaction {}: Queueing with priority {} (first task is {}) ...", getAccessPointId(),
                    transaction.getId(), transaction.getPriority(),
                    transaction.getTasks().size() > 0 ? transaction.getTask(transaction.getFirstTaskId()).getClass().getSimpleName()
                            : "<no task>");
            getTransactionQueue(transaction.getPriority()).put(transaction.getId(), transaction.getFirstTaskId());
        }
        else {
            logger.warn("AP {}: Transaction {}: Transaction is not initialized. Cannot queue it", getAccessPointId(),
                    transaction.getId());
        }
        executeNextTasks(true);
    }
    
    /**
     * Runs the scheduler without status logging, for callers that need to retrigger waiting
     * transactions, for instance after handleIdleState.
     */
    public void trigger() {
        executeNextTasks(false);
    }
    
    /**
     * A response carrying a task ID goes straight to that active task; any other response is
     * offered to every active asynchronous task. Returns true when a task handled it, and the
     * scheduler always runs afterwards.
     */
    public boolean processTaskResponse(ITaskResponse taskResponse) {
        boolean taskFound = false;
        if (taskResponse instanceof IdentifiedTaskResponse) {
            int taskId = ((IdentifiedTaskResponse) taskResponse).getTaskId();
            if (activeTasks.containsKey(taskId)) {
                Task task = activeTasks.get(taskId);
                if (task instanceof IAsynchronousTask) {
                    try {
                        TaskResult result = ((IAsynchronousTask) task).evaluateTaskResponse(taskResponse);
                        if (result.getResultingAction() == TaskAction.Ignore) {
                            logger.error("AP {}: Task {}: Task ignored response of type {} although it matched the task ID",
                                    getAccessPointId(), task.getId(), taskResponse.getClass().getSimpleName());
                        }
                        // Task IDs encode their transaction, so the owning transaction is found
                        // from the task ID alone.
                        int transactionId = IdGenerator.getTransactionIdFromTaskId(task.getId());
                        Transaction transaction = getTransaction(transactionId);
                        if (transaction != null) {
                            // No iterator over the queue is open here, so the transaction can be
                            // removed by key from its priority map.
                            processTaskResult(task, result, new MapTransactionReference(transaction, 
                                    getTransactionQueue(transaction.getPriority())));
                            taskFound = true;
                        }
                        else {
                            logger.warn("AP {}: Transaction {}: Transaction not available. Ignoring task response ...",
                                    getAccessPointId(), transactionId);
                        }
                    }
                    catch (Exception e) {
                        logger.error("AP " + getAccessPointId() + ": Task " + taskId + ": " + 
                                e.getClass().getSimpleName() + " while evaluating task response of type " 
                                + taskResponse.getClass().getSimpleName() + ": " + e.getMessage() 
                                + ". Ignoring task response ...", e);
                    }
                }
                else {
                    logger.warn("AP {}: Task {}: Received a task response although the task is not asynchronous. Ignoring task response ...",
                            getAccessPointId(), taskId);
                }
            }
            else {
                // The task is not active: a response for a recently aborted transaction is
                // expected and logged at debug; otherwise the warning flag picks warn or trace.
                Integer transactionId = new Integer(IdGenerator.getTransactionIdFromTaskId(taskId));
                if (abortedTransactions.contains(transactionId)) {
                    logger.debug("AP {}: Task {}: Late task response of type {} arrived for an aborted transaction. Ignoring task response ...",
                            getAccessPointId(), taskId, taskResponse.getClass().getSimpleName());
                }
                else if (isTaskResponseWarningsEnabled()) {
                    logger.warn("AP {}: Task {}: No active task found for task response of type {}. Ignoring task response ...",
                            getAccessPointId(), taskId, taskResponse.getClass().getSimpleName());
                }
                else {
                    logger.trace("AP {}: Task {}: No active task found for task response of type {}. Ignoring task response ...",
                            getAccessPointId(), taskId, taskResponse.getClass().getSimpleName());
                }
            }
        }
        else {
            // Each active asynchronous task evaluates the response; a result of Ignore is still
            // passed to processTaskResult, which only stores a non-null result value, since Ignore
            // has no case there.
            int numberOfFoundTasks = 0;
            // Entries may be removed from activeTasks while this loop runs; ConcurrentHashMap
            // iterators tolerate that without throwing.
            for (Map.Entry<Integer, Task> taskMapEntry : activeTasks.entrySet()) {
                Task task = taskMapEntry.getValue();
                if (task instanceof IAsynchronousTask) {
                    try {
                        TaskResult result = ((IAsynchronousTask) task).evaluateTaskResponse(taskResponse);
                        if (result.getResultingAction() != TaskAction.Ignore) {
                            numberOfFoundTasks++;
                            taskFound = true;
                            logger.trace("AP {}: Task {}: Matching task found for response of type {}",
                                    getAccessPointId(), task.getId(), taskResponse.getClass().getSimpleName());
                        }
                        // There is no null check here: a missing transaction throws inside the
                        // try, and the catch block then only drops the task from activeTasks.
                        Transaction transaction = getTransaction(IdGenerator.getTransactionIdFromTaskId(task.getId()));
                        processTaskResult(task, result, new MapTransactionReference(transaction, 
                                getTransactionQueue(transaction.getPriority())));
                    }
                    catch (Exception e) {
                        // A failing evaluation aborts the owning transaction through the normal
                        // abort path; if the transaction is gone, only the task is forgotten.
                        logger.error("AP " + getAccessPointId() + ": Potential task " + taskMapEntry.getKey() + ": "
                                + e.getClass().getSimpleName() + " while processing task response of type " + 
                                taskResponse.getClass().getSimpleName() + ": " + e.getMessage() + ". Aborting transaction ...", e);
                        Transaction transaction = getTransaction(IdGenerator.getTransactionIdFromTaskId(task.getId()));
                        if (transaction != null) {
                            processTaskResult(task, new TaskResult(TaskAction.AbortTransaction),
                                    new MapTransactionReference(transaction, getTransactionQueue(transaction.getPriority())));
                        }
                        else {
                            activeTasks.remove(task.getId());
                        }
                    }
                }
            }
            // With no match the response is logged at trace; with more than one match a warning is
            // logged, but taskFound stays true from the loop.
            if (numberOfFoundTasks == 0) {
                logger.trace("AP {}: No active task was found matching the received task response of type {} (might be OK)",
                        getAccessPointId(), taskResponse.getClass().getSimpleName());
            }
            else if (numberOfFoundTasks > 1) {
                logger.warn("AP {}: Several active tasks were found matching the received task response of type {}",
                        getAccessPointId(), taskResponse.getClass().getSimpleName());
            }
            else {
                taskFound = true;
            }
        }
        // A finished task may have queued a successor or freed a constraint, so the scheduler is
        // run before returning.
        executeNextTasks(true);
        return taskFound;
    }
    
    protected void processTaskResult(Task task, TaskResult taskResult, ITransactionReference transactionReference) {
        Transaction transaction = transactionReference.get();
        // A non-null result value is stored on the transaction before the action is carried out,
        // whatever that action is.
        if (taskResult.getResultValue() != null) {
            transaction.setLatestTaskResultValue(taskResult.getResultValue());
        }
        switch (taskResult.getResultingAction()) {
            case Finish :
                logger.trace("AP {}: Task {}: Task finished normally", getAccessPointId(), task.getId());
                finishTask(task, transactionReference);
                break;
            case EnableOptionalTasks :
                logger.trace("AP {}: Task {}: Task finished with requirement to enable the following optional tasks ...",
                        getAccessPointId(), task.getId());
                transaction.enableOptionalTasks();
                finishTask(task, transactionReference);
                break;
            // While retries remain, the task leaves activeTasks and is suspended, but its queue
            // entry still names it, so the next scheduler pass runs it again. With 2 retries left,
            // two Retry results rerun it and the third aborts.
            case Retry :
                if (task.getRemainingRetries() > 0) {
                    task.decreaseRemainingRetries();
                    logger.trace("AP {}: Task {}: Retrying task ...", getAccessPointId(), task.getId());
                    activeTasks.remove(task.getId());
                    task.suspend();
                    break;
                }
                else {
                    logger.debug("AP {}: task {}: Maximum number of retries reached. Aborting transaction {} ...",
                            getAccessPointId(), task.getId(), transaction.getId());
                }
            case AbortTransaction :
            case DiscardRelatedTransactions :
                if (transaction.getState() == TransactionState.Initialized) {
                    logger.trace("AP {}: Transaction {}: Discarding queued transaction (requestID: {}; callerID: {}) ...", getAccessPointId(),
                            transaction.getId(), transaction.getRequestId(), transaction.getCallerId());
                }
                else {
                    logger.trace("AP {}: Task {}: Task finished. Aborting transaction (requestID: {}; callerID: {}) ...",
                            getAccessPointId(), task.getId(), transaction.getRequestId(), transaction.getCallerId());
                }
                // The aborted ID is recorded, and the oldest IDs are dropped once more than
                // ABORTED_TRANSACTIONS_QUEUE_SIZE are held: offering an eleventh drops the first.
                transaction.abort();
                abortedTransactions.offer(transaction.getId());
                while (abortedTransactions.size() > ABORTED_TRANSACTIONS_QUEUE_SIZE) {
                    abortedTransactions.poll();
                }
                // finishTask then skips the remaining non-mandatory tasks; a mandatory one stays
                // queued and still runs while the transaction is aborting.
                finishTask(task, transactionReference);
                break;
            // The task stays in activeTasks and the queue entry still names it, so nothing else
            // changes here.
            case Continue :
                logger.trace("AP {}: Task {}: Task not finished, but next task can be executed concurrently",
                        getAccessPointId(), task.getId());
                break;
        }
    }
    
    /**
     * Aborts every queued transaction with TRANSACTION_MANAGER_CLEAN_UP and drops entries whose
     * transaction is gone, then runs the scheduler, so mandatory follow-up tasks of aborted
     * transactions can still execute.
     */
    public void cleanUp() { 
        logger.debug("AP {}: Cleaning up transaction manager ...", getAccessPointId());
        for (int priority = 0; priority <= LOWEST_PRIORITY; priority++) {
            Iterator<Map.Entry<Integer, Integer>> iterator = getTransactionQueue(priority).entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, Integer> mapEntry = iterator.next();
                int currentTaskId = mapEntry.getValue();
                int transactionId = mapEntry.getKey();
                Transaction transaction = getTransaction(transactionId);
                if (transaction != null) {
                    Task task = transaction.getTask(currentTaskId);
                    // Removal must go through the iterator walking this queue, so an
                    // IteratorTransactionReference is passed.
                    processTaskResult(task, 
                            new TaskResult(TaskAction.AbortTransaction, 
                                    TransactionFailureResult.TRANSACTION_MANAGER_CLEAN_UP), 
                            new IteratorTransactionReference(transaction, iterator));
                }
                else {
                    logger.warn("AP {}: Transaction {}: Transaction not available. Removing ID from queue ...",
                            getAccessPointId(), transactionId);
                    iterator.remove();
                }
            }
        }
        executeNextTasks(true);
        logger.debug("AP {}: Transaction manager cleaned up", getAccessPointId());
    }
    
    /**
     * Walks all queues in priority order, starting every task whose constraints allow it. When
     * anything changed during a pass, the whole walk is repeated until a pass changes nothing.
     * Only that final pass logs status and calls handleIdleState.
     */
    private void executeNextTasks(boolean logStatus) {
        boolean prepareConstraints = true;
        boolean statusChanged = false;
        int totalNumberOfTransactions = 0;
        for (int priority = 0; priority <= LOWEST_PRIORITY; priority++) {
            // The count is taken before the queue is walked; every removal sets statusChanged, so
            // on the stable final pass it matches the queues exactly.
            totalNumberOfTransactions += getTransactionQueue(priority).size();
            Iterator<Map.Entry<Integer, Integer>> iterator = getTransactionQueue(priority).entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, Integer> mapEntry = iterator.next();
                int transactionId = mapEntry.getKey();
                int taskId = mapEntry.getValue();
                Transaction transaction = getTransaction(transactionId);
                // An active task means the transaction is waiting on that task, so its entry is
                // left alone.
                if (activeTasks.containsKey(taskId)) {
                    continue;
                }
                else if (transaction == null) {
                    logger.warn("AP {}: Transaction {}: Transaction not available. Removing ID from queue ...",
                            getAccessPointId(), transactionId);
                    iterator.remove();
                    statusChanged = true;
                    continue;
                }
                else if (transaction.getState() == TransactionState.Initialized) {
                    // Only transactions that have not started are checked for expiry; started ones
                    // run on regardless of their time to live.
                    if (CHECK_TIME_TO_LIVE && transaction.hasTimeToLiveExpired()) {
                        processTaskResult(transaction.getTask(taskId), 
                                new TaskResult(TaskAction.AbortTransaction, 
                                        TransactionFailureResult.TRANSACTION_EXPIRED), 
                                new IteratorTransactionReference(transaction, iterator));
                        statusChanged = true;
                        continue;
                    }
                }
                // Constraint state is refreshed before the first check and again after any change
                // earlier in this pass, because starting tasks or removing transactions changes
                // activeTasks and the transaction list the constraints see.
                if (prepareConstraints || statusChanged) {
                    for (ITaskExecutionConstraint constraint : executionConstraints) {
                        constraint.updateConstraintConditions(activeTasks.values());
                    }
                    for (IStartingConstraint constraint : startingConstraints) {
                        constraint.updateConstraintConditions(getAllTransactions());
                    }
                    prepareConstraints = false;
                }
                Task task = transaction.getTask(taskId);
                if (isExecutionPossible(task)) {
                    // A transaction that has not started needs the starting constraints as well;
                    // it is started before its first task. If it is refused, it stays queued and
                    // is checked again on a later pass.
                    if (transaction.getState() == TransactionState.Initialized) {
                        if (canBeStarted(transaction)) {
                            transaction.start();
                            task.start();
                            executeTask(task, new IteratorTransactionReference(transaction, iterator));
                            statusChanged = true;
                        }
                        continue;
                    }
                    else {
                        task.start();
                        executeTask(task, new IteratorTransactionReference(transaction, iterator));
                        statusChanged = true;
                    }
                }
            }
        }
        // Recursion repeats the whole walk, so a change in one priority can let an earlier entry
        // or priority proceed on the next pass.
        if (statusChanged) {
            executeNextTasks(logStatus);
        }
        else {
            if (logStatus) {
                // Totals that are multiples of 100 log at info; other multiples of 10 log at debug
                // only when they differ from the last debug total, and anything else logs at
                // trace. For example, totals 30, 30, 40 log at debug, trace and debug.
                if (totalNumberOfTransactions > 0 && totalNumberOfTransactions % 100 == 0) {
                    logger.info("AP {}: {}", accessPointId, buildStatusLogString(totalNumberOfTransactions));
                }
                else if (totalNumberOfTransactions > 0 && totalNumberOfTransactions % 10 == 0 && logger.isDebugEnabled() &&
                        totalNumberOfTransactions != loggedNumberOfTransactions) {
                    logger.debug("AP {}: {}", accessPointId, buildStatusLogString(totalNumberOfTransactions));
                    loggedNumberOfTransactions = totalNumberOfTransactions;
                }
                else if (logger.isTraceEnabled()) {
                    logger.trace("AP {}: {}", accessPointId, buildStatusLogString(totalNumberOfTransactions));
                }
            }
            // handleIdleState is called whenever transactions remain queued after a stable pass,
            // with or without active tasks and regardless of logStatus.
            if (totalNumberOfTransactions > 0) {
                if (logStatus) {
                    logger.trace("AP {}: No tasks active, but transactions in queue. Make sure to retrigger ...", accessPointId);
                }
                handleIdleState();
            }
        }
    }
    
    /**
     * With queue sizes 1, 0, 2, 0, 0 and one active task this gives "Transactions by priority: 1 +
     * 0 + 2 + 0 + 0 = 3, thereof active: 1".
     */
    private Object buildStatusLogString(int totalNumberOfTransactions) {
        StringBuilder logString = new StringBuilder("Transactions by priority: ");
        for (int priority = 0; priority <= LOWEST_PRIORITY; priority++) {
            logString.append(getTransactionQueue(priority).size() + (priority == LOWEST_PRIORITY ? " = " : " + "));
        }
        logString.append(totalNumberOfTransactions);
        logString.append(", thereof active: ");
        logString.append(activeTasks.size());
        return logString.toString();
    }
    
    /**
     * A constraint returns null to allow execution; the first non-null reason refuses it and is
     * logged. With no constraints every task may run.
     */
    private boolean isExecutionPossible(Task task) {
        for (ITaskExecutionConstraint constraint : executionConstraints) {
            String constraintResult = constraint.evaluateExecution(task);
            if (constraintResult != null) {
                logger.trace("AP {}: Task {}: {} can not be executed. {}", getAccessPointId(), task.getId(),
                        task.getClass().getSimpleName(), constraintResult);
                return false;
            }
        }
        return true;
    }

    /**
     * The same rule as for execution: a null result allows the start, and the first non-null
     * reason blocks it.
     */
    private boolean canBeStarted(Transaction transaction) {
        for (IStartingConstraint constraint : startingConstraints) {
            String constraintResult = constraint.evaluateStarting(transaction);
            if (constraintResult != null) {
                logger.trace("AP {}: Transaction {}: can not be started. {}", getAccessPointId(), transaction.getId(), constraintResult);
                return false;
            }
        }
        return true;
    }
    
    /**
     * The task goes into activeTasks before executing, so a response arriving during execute finds
     * it and a synchronous finish can remove it again. Any exception from executing or from
     * processing the result aborts the transaction through the same reference.
     */
    private void executeTask(Task task, ITransactionReference transactionReference) {
        try {
            activeTasks.put(task.getId(), task);
            logger.trace("AP {}: Task {}: Executing {} (Priority {}) ...", 
                    getAccessPointId(), task.getId(), task.getClass().getSimpleName(), transactionReference.get().getPriority());
            if (task instanceof IAsynchronousTask) {
                ((IAsynchronousTask) task).execute();
            }
            else if (task instanceof ISynchronousTask) {
                TaskResult result = ((ISynchronousTask) task).execute();
                // The reference may point at the iterator's current entry, so finishing here can
                // remove that entry safely during the scheduler's walk.
                processTaskResult(task, result, transactionReference);
            }
            else {
                logger.error("AP {}: Task {} (type {}) is neither synchronous nor asychronous", getAccessPointId(),
                        task.getId(), task.getClass().getSimpleName());
            }
        }
        catch (Exception e) {
            logger.error("AP " + getAccessPointId() + ": Task " + task.getId() 
                    + ": " + e.getClass().getSimpleName() + " while executing task: " + e.getMessage() + ":", e);
            processTaskResult(task, new TaskResult(TaskAction.AbortTransaction), transactionReference);
        }
    }
    
    /**
     * Ends the task and moves the queue entry to the next task ID, or finishes the transaction
     * when no next task exists. While aborting, non-mandatory successors are finished at once,
     * recursively; while executing normal tasks, optional ones are skipped. For example, aborting
     * with a non-mandatory successor followed by a mandatory one queues the mandatory one.
     */
    private void finishTask(Task task, ITransactionReference transactionReference) {
        activeTasks.remove(task.getId());
        task.finish();
        Transaction transaction = transactionReference.get();
        int nextTaskId = IdGenerator.getNextTaskId(task.getId());
        Task nextTask = transaction.getTask(nextTaskId);
        if (nextTask == null) {
            finishTransaction(transactionReference);
        }
        else {
            // The key already exists, so this only replaces the value; the entry keeps its place,
            // and an open iterator over the map stays valid.
            getTransactionQueue(transaction.getPriority()).put(transaction.getId(), nextTaskId);

            if (transaction.getState() == TransactionState.Aborting && 
                    nextTask.getExecutionMode() != TaskExecutionMode.Mandatory) {
                // Skip non-mandatory tasks while the transaction is aborting
                finishTask(nextTask, transactionReference);
            }
            else if (transaction.getState() == TransactionState.ExecutingNormalTasks && 
                    nextTask.getExecutionMode() == TaskExecutionMode.Optional) {
                // Skip optional tasks while only normal tasks are being executed
                finishTask(nextTask, transactionReference);
            }
        }
    }
    
    private void finishTransaction(ITransactionReference transactionReference) {
        Transaction transaction = transactionReference.get();
        // The state is read before finish() so the log reflects whether the transaction was
        // aborting on entry.
        final String stateString = (transaction.getState() == TransactionState.Aborting) ? "aborted" : "finished";
        transaction.finish();
        logger.trace("AP {}: Transaction {}: Transaction {}", getAccessPointId(), transaction.getId(), stateString);
        deleteTransaction(transaction.getId());
        // The transaction is deleted from storage first, then its entry is removed from the
        // priority queue through the reference.
        transactionReference.remove();
    }
    
    /**
     * Callers treat a null result as "transaction not available" and drop or skip the queue entry.
     */
    protected abstract Transaction getTransaction(int transactionId);
    
    protected abstract void deleteTransaction(int transactionId);
    
    /**
     * Called after a scheduler pass that changed nothing while transactions are still queued.
     */
    protected abstract void handleIdleState();
    
    /**
     * Lets the finishing logic remove a transaction's queue entry without knowing whether an
     * iterator is currently walking that queue.
     */
    protected interface ITransactionReference {
        Transaction get();
        
        void remove();
    }
    
    /**
     * For use only when no iterator over the map is open: removing by key during an iteration
     * would make that iterator's next step throw ConcurrentModificationException.
     */
    protected class MapTransactionReference implements ITransactionReference {
        private final Transaction transaction;
        private final Map<Integer, Integer> map;
        
        public MapTransactionReference(Transaction transaction, Map<Integer, Integer> map) {
            this.transaction = transaction;
            this.map = map;
        }
        
        @Override
        public Transaction get() {
            return transaction;
        }
        
        @Override
        public void remove() {
            map.remove(transaction.getId());
        }
    }
    
    /**
     * The iterator must currently be positioned on this transaction's entry, and remove() may be
     * called at most once per step, as Iterator.remove requires.
     */
    protected class IteratorTransactionReference implements ITransactionReference {
        private final Transaction transaction;
        private final Iterator<Map.Entry<Integer, Integer>> iterator;
        
        public IteratorTransactionReference(Transaction transaction, Iterator<Map.Entry<Integer, Integer>> iterator) {
            this.transaction = transaction;
            this.iterator = iterator;
        }
        
        @Override
        public Transaction get() {
            return transaction;
        }
        
        @Override
        public void remove() {
            iterator.remove();
        }
    }
}
