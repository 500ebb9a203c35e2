/*
 * Owns one Vert.x instance and deploys staged verticle classes into it, then undeploys them at
 * shutdown. stage records each class with its instance count, worker flag and configuration.
 * performDeployments either deploys each class at once or hands it to a VertxDeployer on an
 * executor, which first waits for the class's annotated conditions, read from Vert.x shared local
 * maps, and for any verticle it names to be deployed. The calling thread blocks until every staged
 * class's result handler has reported. The state field gates every public operation, and pending
 * undeployments are tracked by handler UUIDs whose list must drain to reach
 * UNDEPLOYMENT_SUCCESSFUL.
 */
package de.eq3.vertx.manager.management;

import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.FatalDeploymentException;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.vertx.manager.contract.WaitForCondition;
import de.eq3.vertx.manager.contract.WaitForConditions;
import de.eq3.vertx.manager.contract.WaitForDeployment;
import de.eq3.vertx.manager.util.TcclSwitch;

import io.vertx.core.AsyncResult;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.lang.annotation.Annotation;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.ArrayUtils;

public class VertxManager {

	public static final boolean THREADPOOL = true;

	public static final boolean LOCAL_DEPLOYMENT = false;
	/**
	 * Default used by the constructors that take no deployByContract argument, so those managers
	 * deploy through VertxDeployer tasks.
	 */
	public static final boolean DEPLOY_BY_CONTRACT = true;
	public static final boolean OSGI_COMPATIBLE_DEFAULT = false;
	public static final boolean NO_DEPLOYMENT_CONDITIONS = false;
	/**
	 * Prefix of a service property whose remainder is a simple class name; for example
	 * "Deploy.MyVerticle" overrides the instance count given to stage for any class ending in
	 * ".MyVerticle".
	 */
	private static final String DEPLOY_KEYWORD = "Deploy.";

	private static IEQ3Logger logger = EQ3LoggerFactory
			.getLogger(VertxManager.class);

	private Vertx vertxInstance;

	/**
	 * One single-entry map per stage call, from class name to worker flag; list order is the order
	 * in which performDeployments starts deployments.
	 */
	protected ArrayList<HashMap<String, Boolean>> unitsToDeploy = new ArrayList<HashMap<String, Boolean>>();
	/**
	 * Keyed by class name, like unitConfiguration, so staging the same class twice adds two list
	 * entries that both read the last count and configuration.
	 */
	protected HashMap<String, Integer> unitInstancesToDeploy = new HashMap<String, Integer>();
	protected HashMap<String, JsonObject> unitConfiguration = new HashMap<String, JsonObject>();

	/**
	 * Incremented once per deployVerticle result, success or failure, and polled by the thread
	 * blocked in performDeployments, hence volatile.
	 */
	protected volatile int noOfUnitsDeployed = 0;
	protected volatile int noOfUnitsToDeploy = 0;
	/**
	 * Deployment ID to class name, filled only on successful deployment; read by deployers waiting
	 * for earlier verticles and by both undeploy paths.
	 */
	private ConcurrentHashMap<String, String> deployedUnits = new ConcurrentHashMap<String, String>();
	/**
	 * Counts VertxDeployer objects constructed in the current round; it is only logged.
	 */
	private int noOfVertxDeployers = 0;

	private long globalDeploymentTimerID;
	/**
	 * Period in milliseconds of the warning timer that runs while performDeployments waits.
	 */
	private int globalDeploymentTimeout = 14000;

	/**
	 * Milliseconds slept between condition polls, and after closing Vert.x before changing state.
	 */
	private int conditionCheckPeriod = 1500;
	/**
	 * Shared by all deployers: the number of consecutive condition polls that found the critical
	 * map non-empty, reset to zero by any poll that finds it empty.
	 */
	private int criticalDeploymentCounter = 0;

	private boolean deployByContract = false;
	private boolean osgiCompatible = OSGI_COMPATIBLE_DEFAULT;

	/**
	 * Deployment ID to class name for staged final undeployments; created by initShutdown and null
	 * before it.
	 */
	protected Map<String, String> unitsToUndeploy;
	/**
	 * UUIDs of undeployment handlers still pending; in PERFORMING_FINAL_UNDEPLOYMENT an empty list
	 * means every undeployment reported.
	 */
	private ArrayList<UUID> undeploymentResultHandlers = new ArrayList<UUID>();

	private ExecutorService exec;

	private VertxManagerState state = VertxManagerState.NONE;

	public VertxManager() {
		this(DEPLOY_BY_CONTRACT, OSGI_COMPATIBLE_DEFAULT);
	}

	public VertxManager(VertxOptions vertxOptions) {
		this(DEPLOY_BY_CONTRACT, OSGI_COMPATIBLE_DEFAULT, vertxOptions);
	}

	public VertxManager(boolean deployByContract) {
		this(deployByContract, OSGI_COMPATIBLE_DEFAULT);
	}

	public VertxManager(boolean deployByContract, boolean osgiCompatible) {
		this(deployByContract, osgiCompatible, new VertxOptions());
	}

	/**
	 * deployByContract is only ever switched on here; passing false leaves the field at its
	 * default of false.
	 */
	public VertxManager(boolean deployByContract, boolean osgiCompatible,
			VertxOptions vertxOptions) {
		if (deployByContract) {
			this.deployByContract = true;
		}
		this.osgiCompatible = osgiCompatible;
		initialize(vertxOptions);
	}

	public void initialize(VertxOptions vertxOptions) {
		// A non-empty clustering interface property stops the JVM with status 1 through halt,
		// which skips shutdown hooks, so clustered startup never proceeds.
		String clusteringIP = ServiceProperties.get("Clustering.Interface.IP");
		if (clusteringIP != null && !clusteringIP.isEmpty()) {
			logger.info("SYSTEM: cluster mode currently disabled");
			Runtime.getRuntime().halt(1);

		} else {

			// Only when the caller kept the default interval does development mode raise it to 60
			// * 60 * 1000 = 3,600,000 ms, one hour.
			if (ServiceProperties.getBool("Development.Mode.Active", false)
					&& vertxOptions.getBlockedThreadCheckInterval() == VertxOptions.DEFAULT_BLOCKED_THREAD_CHECK_INTERVAL) {
				logger.info("SYSTEM: virtually disabled blocked thread check interval of Vert.x for debugging purposes");
				vertxOptions.setBlockedThreadCheckInterval(60 * 60 * 1000);
			}

			Runnable vertxInstantiation = new Runnable() {
				@Override
				public void run() {
					vertxInstance = Vertx.vertx(vertxOptions);
				}
			};

			// With osgiCompatible the instantiation is run through TcclSwitch; otherwise it runs
			// directly on the calling thread.
			if (osgiCompatible) {
				TcclSwitch.executeWithSwitchedClassloader(vertxInstantiation);
			} else {
				vertxInstantiation.run();
			}
		}

		setState(VertxManagerState.INITIALIZED);
	}

	public VertxManagerState getState() {
		return state;
	}

	protected void setState(VertxManagerState newState) {
		logger.debug("State changed from " + state + " to " + newState);
		state = newState;
	}

	public Vertx getVertxInstance() {
		return vertxInstance;
	}

	public void stage(String className) {
		stage(className, 1, null, false);
	}

	public void stage(String clazz, int noOfInstances, boolean worker) {
		stage(clazz, noOfInstances, null, worker);
	}

	/**
	 * The instance count may be overridden from service properties; a missing, empty or
	 * non-numeric value leaves the argument unchanged, because NumberFormatException is swallowed.
	 */
	public void stage(String clazz, int noOfInstances,
			JsonObject configuration, boolean worker) {
		try {
			// The simple name is the last dot-separated segment: "a.b.Foo" looks up "Deploy.Foo",
			// and a value of "3" yields three instances.
			String [] fqcn = clazz.split("\\.");
			String deployInstances = ServiceProperties.get(DEPLOY_KEYWORD +fqcn[fqcn.length-1]);
			if (deployInstances!=null && deployInstances.length()>0){
				noOfInstances = Integer.valueOf(deployInstances);
			}
		} catch (Exception ignored) {
		}
		
		HashMap<String, Boolean> unit = new HashMap<String, Boolean>();
		unit.put(clazz, worker);
		unitsToDeploy.add(unit);
		unitInstancesToDeploy.put(clazz, noOfInstances);
		unitConfiguration.put(clazz, configuration);
		// Each call counts one unit however many instances it requests, matching the single result
		// callback per deployVerticle call.
		incrementUnitsToDeploy();
		logger.info("SYSTEM: added for deployment [{}] ({}) {}",
				VertxManager.getClassName(clazz), noOfInstances,
				(worker) ? "*worker" : "");
	}

	/**
	 * Blocks the caller until every staged unit has reported, then returns the resulting state.
	 * Undeployment states only log a warning and return, and any other state outside INITIALIZED,
	 * PERFORMING_INITIAL_DEPLOYMENT and DEPLOYMENT_SUCCESSFUL throws IllegalStateException.
	 */
	public VertxManagerState performDeployments()
			throws VertxDeploymentException {

		if (ArrayUtils.contains(
				new VertxManagerState[] {
						VertxManagerState.PERFORMING_FINAL_UNDEPLOYMENT,
						VertxManagerState.UNDEPLOYMENT_SUCCESSFUL,
						VertxManagerState.UNDEPLOYMENT_FAILED }, state)) {
			logger.warn("SYSTEM: Ignoring deployment of " + noOfUnitsToDeploy
					+ " staged verticles in state " + state + ".");

		} else if (!ArrayUtils.contains(new VertxManagerState[] {
				VertxManagerState.INITIALIZED,
				VertxManagerState.PERFORMING_INITIAL_DEPLOYMENT,
				VertxManagerState.DEPLOYMENT_SUCCESSFUL }, state)) {
			throw new IllegalStateException(
					"Deployment is not allowed in the current state " + state
							+ ".");

		} else {
			if (state == VertxManagerState.INITIALIZED) {
				setState(VertxManagerState.PERFORMING_INITIAL_DEPLOYMENT);
			}

			// Deployers may block while waiting for conditions, so several units get a cached
			// pool, where a waiting task does not hold up the others; one unit needs only a single
			// thread.
			if (unitsToDeploy.size() > 1) {
				exec = Executors.newCachedThreadPool();
			} else {
				exec = Executors.newSingleThreadExecutor();
			}

			logger.info("SYSTEM: deploying {} classes to Vert.x",
					noOfUnitsToDeploy);

			// Logs progress every 14 seconds until it is cancelled at the end of this method.
			globalDeploymentTimerID = getVertxInstance().setPeriodic(
					globalDeploymentTimeout, new Handler<Long>() {
						@Override
						public void handle(Long aLong) {
							logger.warn(
									"SYSTEM ADVICE: long-lasting deployment, check deployment configuration - currently deployed {} out of {}",
									noOfUnitsDeployed, noOfUnitsToDeploy);
						}
					});

			for (HashMap<String, Boolean> unit : unitsToDeploy) {
				String clazz = unit.keySet().iterator().next();
				boolean worker = unit.get(clazz);
				int noOfInstances = unitInstancesToDeploy.get(clazz);
				JsonObject configuration = unitConfiguration.get(clazz);

				// In contract mode, execute returns at once and the deployer waits and deploys on
				// a pool thread. Otherwise deployment starts here, with options that carry only
				// the worker flag and instance count.
				if (deployByContract) {
					exec.execute(new VertxDeployer(clazz, worker, configuration,
							noOfInstances));

				} else {
					DeploymentOptions deploymentOptions = null;
					if (worker) {
						deploymentOptions = new DeploymentOptions().setWorker(
								true).setInstances(noOfInstances);
					} else {
						deploymentOptions = new DeploymentOptions()
								.setInstances(noOfInstances);
					}
					DeploymentAction deploymentAction = new DeploymentAction(
							clazz, deploymentOptions);
					if (osgiCompatible) {
						TcclSwitch
								.executeWithSwitchedClassloader(deploymentAction);
					} else {
						deploymentAction.run();
					}
				}
			}

			if (state == VertxManagerState.PERFORMING_INITIAL_DEPLOYMENT) {
				logger.info("SYSTEM: {} VertxDeployers initialized",
						noOfVertxDeployers);
			}
			// Polls every 100 ms until the result count matches the staged count.
			// DEPLOYMENT_FAILED, set by a fatal result or too many critical conditions, and any
			// undeployment state both end the wait with VertxDeploymentException.
			while (noOfUnitsDeployed != noOfUnitsToDeploy) {
				try {
					if (state == VertxManagerState.DEPLOYMENT_FAILED) {
						throw new VertxDeploymentException(
								"Serious problem while deploying verticles. Aborting deployment ...",
								state);
					} else if (ArrayUtils.contains(
							new VertxManagerState[] {
									VertxManagerState.PERFORMING_FINAL_UNDEPLOYMENT,
									VertxManagerState.UNDEPLOYMENT_SUCCESSFUL,
									VertxManagerState.UNDEPLOYMENT_FAILED },
							state)) {
						throw new VertxDeploymentException(
								"Aborting deployment after switching to state "
										+ state + " ...", state);
					} else {
						Thread.currentThread().sleep(100);
					}
				} catch (InterruptedException e) {
					logger.trace("InterruptedException in Thread.sleep():", e);
					Thread.currentThread().interrupt();
				}
			}
			// Only the first round changes state; later rounds begin and end in
			// DEPLOYMENT_SUCCESSFUL.
			if (state == VertxManagerState.PERFORMING_INITIAL_DEPLOYMENT) {
				logger.info("SYSTEM: initial deployment complete "
						+ "_____________________________________________________");
				setState(VertxManagerState.DEPLOYMENT_SUCCESSFUL);
			}

			// Clearing the staging data lets a following stage/performDeployments round start from
			// zero; shutdownNow interrupts any executor thread still running.
			if (state == VertxManagerState.DEPLOYMENT_SUCCESSFUL) {
				resetCounters();
				exec.shutdownNow();
			}

			getVertxInstance().cancelTimer(globalDeploymentTimerID);
		}
		return state;
	}

	/**
	 * Replaces the collections with new ones instead of clearing them.
	 */
	protected void resetCounters() {
		unitsToDeploy = new ArrayList<HashMap<String, Boolean>>();
		unitInstancesToDeploy = new HashMap<String, Integer>();
		unitConfiguration = new HashMap<String, JsonObject>();

		noOfUnitsToDeploy = 0;
		noOfUnitsDeployed = 0;
		noOfVertxDeployers = 0;
	}

	/**
	 * Deploys one staged class after its contract is satisfied: it collects the required
	 * conditions and predecessor from the class annotations, waits for them, then deploys with the
	 * full options, including configuration.
	 */
	class VertxDeployer implements Runnable {

		ArrayList<URL> urls = new ArrayList<URL>();
		private String clazz;
		private boolean worker;
		private JsonObject configuration;
		private int noOfInstances;

		/**
		 * Condition name mapped to false; fulfilled names are removed rather than flagged, so
		 * every remaining entry is unmet.
		 */
		final HashMap<String, Boolean> requiredConditions = new HashMap<String, Boolean>();
		/**
		 * Holds a class name suffix that must appear among deployedUnits values before this class
		 * is deployed.
		 */
		final HashMap<String, Boolean> requiredPreviousVerticles = new HashMap<String, Boolean>();

		private int atomicDeploymentTimeout = 7000;
		private long atomicDeploymentTimerID;

		public VertxDeployer(String clazz, boolean worker,
				JsonObject configuration, int noOfInstances) {
			this.clazz = clazz;
			this.worker = worker;
			this.configuration = configuration;
			this.noOfInstances = noOfInstances;
			noOfVertxDeployers++;
		}

		@Override
		public void run() {

			// Warns every 7 seconds while waiting. The 21-character prefix alone never passes the
			// length check, so the bracketed list is appended only when unmet conditions were
			// added.
			atomicDeploymentTimerID = getVertxInstance().setPeriodic(
					atomicDeploymentTimeout, new Handler<Long>() {
						@Override
						public void handle(Long aLong) {
							StringBuffer buffer = new StringBuffer();
							buffer.append(" (still unfulfilled: ");
							for (String condition : requiredConditions
									.keySet()) {
								if (requiredConditions.get(condition) == false) {
									buffer.append("[").append(condition)
											.append("]");
								}
							}
							logger.warn("SYSTEM ADVICE: pre-conditions for deployment of {} "
									+ "still not met - check deployment configuration {}",
									VertxManager.getClassName(clazz),
									(buffer.length() > 25) ? buffer.toString()
											+ ")" : "");
						}
					});

			try {
				// If the class cannot be loaded, the error is logged and no requirements are
				// collected, so the deployVerticle call still runs.
				Class<?> c = Class.forName(clazz);
				// Handles the WaitForConditions container, a single WaitForCondition and
				// WaitForDeployment; both condition forms feed the same map.
				for (Annotation annotation : c.getDeclaredAnnotations()) {
					if (annotation.annotationType().equals(
							WaitForConditions.class)) {
						WaitForConditions conditions = (WaitForConditions) annotation;
						for (WaitForCondition condition : conditions.value()) {
							requiredConditions.put(condition.value(), false);
						}
					}
					if (annotation.annotationType().equals(
							WaitForCondition.class)) {
						String condition = ((WaitForCondition) annotation)
								.value();
						requiredConditions.put(condition, false);
					} else if (annotation.annotationType().equals(
							WaitForDeployment.class)) {
						requiredPreviousVerticles.put(
								((WaitForDeployment) annotation).value(), false);
					}
				}
			} catch (ClassNotFoundException e) {
				logger.error("SYSTEM: class not found", e);
			}

			try {
				if (checkForPreviousConditions()) {
					checkForPreviousDeployments();

					// The shared counter is zero only when the most recent poll by any deployer
					// found no critical conditions, or when none has polled yet.
					if (criticalDeploymentCounter < 1) {
						
						// ensure instance deployment according to configuration
						DeploymentOptions deploymentOptions = new DeploymentOptions();
						deploymentOptions.setWorker(worker);
						deploymentOptions.setInstances(noOfInstances);
						// An empty or null configuration is left out, so Vert.x uses its default
						// configuration.
						if (configuration != null && !configuration.isEmpty()) {
							deploymentOptions.setConfig(configuration);
						}

						DeploymentAction deploymentAction = new DeploymentAction(
								clazz, deploymentOptions);
						if (osgiCompatible) {
							TcclSwitch
									.executeWithSwitchedClassloader(deploymentAction);
						} else {
							deploymentAction.run();
						}

					}

					getVertxInstance().cancelTimer(atomicDeploymentTimerID);
				}
			} catch (IllegalStateException e) {
				logger.warn(e.getMessage() + " VertxDeployer for "
						+ VertxManager.getClassName(clazz) + " is stopped.");
				getVertxInstance().cancelTimer(atomicDeploymentTimerID);
			}
		}

		/**
		 * Returns true at once when there are no conditions. Otherwise it polls the shared maps
		 * every conditionCheckPeriod until all conditions appear, returning false after a critical
		 * shutdown and throwing IllegalStateException when deployment ends.
		 */
		private boolean checkForPreviousConditions()
				throws IllegalStateException {
			if (!noRequiredConditions()) {
				boolean checkForPreviousConditions = true;
				while (checkForPreviousConditions) {
					if (!ArrayUtils
							.contains(
									new VertxManagerState[] {
											VertxManagerState.PERFORMING_INITIAL_DEPLOYMENT,
											VertxManagerState.DEPLOYMENT_SUCCESSFUL },
									state)) {
						throw new IllegalStateException(
								"No longer in deployment state.");
					} else {
						LocalMap<String, Set> fulfilledConditions = getVertxInstance()
								.sharedData().getLocalMap(
										"deployment.conditions");
						LocalMap<String, Set> criticalConditions = getVertxInstance()
								.sharedData().getLocalMap(
										"deployment.critical");

						// The counter is shared, so all waiting deployers advance it. One deployer
						// alone needs ten non-empty polls, nine sleeps of 1.5 s apart, about 13.5
						// s.
						if (criticalConditions.size() > 0) {
							criticalDeploymentCounter++;
						} else {
							criticalDeploymentCounter = 0;
						}

						// Closes Vert.x and marks the whole deployment failed, which the loop in
						// performDeployments turns into VertxDeploymentException.
						if (criticalDeploymentCounter >= 10) {
							vertxInstance.close();
							try {
								Thread.sleep(conditionCheckPeriod);
							} catch (InterruptedException e) {
								logger.error(
										"SYSTEM: interrupted thread during deployment condition check",
										e);
								Thread.currentThread().interrupt();
							}
							VertxManager.this
									.setState(VertxManagerState.DEPLOYMENT_FAILED);
							logger.error(
									"SYSTEM: Number of critical preconditions too high during deployment of {} - Vert.x plaform manager stopped. ",
									VertxManager.getClassName(clazz));
							return false;
						}

						// Only the keys of the shared map count; the Set values stored under them
						// are not examined.
						for (String condition : fulfilledConditions.keySet()) {
							if (requiredConditions.containsKey(condition)) {
								requiredConditions.remove(condition);
								logger.debug(
										"SYSTEM: <> Contract condition '{}' met for {}",
										condition,
										VertxManager.getClassName(clazz));
							}
						}

						if (requiredConditions.size() < 1) {
							checkForPreviousConditions = false;
							return true;
						} else {
							try {
								Thread.currentThread();
								Thread.sleep(conditionCheckPeriod);
							} catch (InterruptedException e) {
								logger.error(
										"SYSTEM: interrupted thread during deployment condition check",
										e);
								Thread.currentThread().interrupt();
							}
						}
					}
				}
			}
			return true;
		}

		/**
		 * Waits until a deployed class name ends with the required suffix; required "Foo" matches
		 * "a.b.Foo" and also "a.b.BarFoo".
		 */
		private void checkForPreviousDeployments() throws IllegalStateException {
			if (!noRequiredVerticles()) {
				boolean checkForPreviousDeployments = true;
				String previousVerticle = "";

				// The loop leaves previousVerticle as the last key in HashMap iteration order, so
				// only one required verticle is waited for.
				for (String required : requiredPreviousVerticles.keySet()) {
					previousVerticle = required;
				}

				// Polls continuously, with no pause between passes, until a match is found or the
				// state check throws.
				while (checkForPreviousDeployments) {
					if (!ArrayUtils
							.contains(
									new VertxManagerState[] {
											VertxManagerState.PERFORMING_INITIAL_DEPLOYMENT,
											VertxManagerState.DEPLOYMENT_SUCCESSFUL },
									state)) {
						throw new IllegalStateException(
								"No longer in deployment state.");
					} else {
						if (deployedUnits != null && deployedUnits.size() > 0) {
							for (String deployedVerticle : deployedUnits
									.values()) {
								if (deployedVerticle
										.endsWith(previousVerticle)) {
									checkForPreviousDeployments = false;
									break;
								}
							}
						}
					}
				}
			}
		}

		private boolean noRequiredConditions() {
			return requiredConditions.size() < 1;
		}

		private boolean noRequiredVerticles() {
			return requiredPreviousVerticles.size() < 1;
		}
	}

	/**
	 * Wraps a deployVerticle call in a Runnable so it can run either directly or through
	 * TcclSwitch.
	 */
	class DeploymentAction implements Runnable {

		String className;
		DeploymentOptions deploymentOptions;

		public DeploymentAction(String className,
				DeploymentOptions deploymentOptions) {
			this.className = className;
			this.deploymentOptions = deploymentOptions;
		}

		@Override
		public void run() {
			vertxInstance.deployVerticle(className, deploymentOptions,
					new DeploymentResultHandler(className));
		}
	}

	/**
	 * Receives the single deployVerticle result for one class. Successes are recorded in
	 * deployedUnits; a FatalDeploymentException cause sets DEPLOYMENT_FAILED, and any other
	 * failure only logs a warning.
	 */
	class DeploymentResultHandler implements Handler<AsyncResult<String>> {

		private volatile String clazz;

		public DeploymentResultHandler(String clazz) {
			this.clazz = clazz;
		}

		@Override
		public void handle(AsyncResult<String> asyncResult) {
			if (asyncResult.succeeded()) {
				deployedUnits.put(asyncResult.result(), clazz);
				logger.info("SYSTEM: start of {} succeeded ({})",
						getClassName(clazz), asyncResult.result());

			} else if (asyncResult.failed()) {
				if (asyncResult.cause() instanceof FatalDeploymentException) {
					setState(VertxManagerState.DEPLOYMENT_FAILED);
					logger.error(
							"SYSTEM: Fatal exception during deployment of {} - startup will be interrupted ",
							getClassName(clazz));
					logger.error("", asyncResult.cause());
				} else {
					logger.warn(
							"SYSTEM: Exception during deployment of {} - startup will continue",
							getClassName(clazz));
					logger.warn("", asyncResult.cause());
				}
			}
			// Counted on every outcome, so a non-fatal failure still lets the wait in
			// performDeployments finish.
			incrementUnitsDeployed();
		}
	}

	/**
	 * Synchronized because ++ on a volatile is not atomic and results arrive on Vert.x threads.
	 */
	public synchronized void incrementUnitsDeployed() {
		noOfUnitsDeployed++;
	}

	public synchronized void incrementUnitsToDeploy() {
		noOfUnitsToDeploy++;
	}

	/**
	 * Must precede stageForUndeployment and performStagedUndeployments, which need the new map and
	 * the final-undeployment state.
	 */
	public void initShutdown() {
		unitsToUndeploy = new HashMap<String, String>();
		undeploymentResultHandlers = new ArrayList<UUID>();
		setState(VertxManagerState.PERFORMING_FINAL_UNDEPLOYMENT);
	}

	public void shutdown() {

		// Skips initShutdown when already undeploying or undeployed, so entries staged for
		// undeployment are not discarded.
		if (!ArrayUtils.contains(
				new VertxManagerState[] {
						VertxManagerState.PERFORMING_FINAL_UNDEPLOYMENT,
						VertxManagerState.UNDEPLOYMENT_SUCCESSFUL }, state)) {
			initShutdown();
		}

		// Vert.x close completes asynchronously, so the sleep below gives it conditionCheckPeriod
		// (1.5 s) before the state returns to NONE.
		vertxInstance.close();
		
		Thread.currentThread();
		try {
			Thread.sleep(conditionCheckPeriod);
		} catch (InterruptedException e) {
			logger.error(
					"SYSTEM: interrupted thread during vertx manager shutdown",
					e);
			Thread.currentThread().interrupt();
		}
    
		setState(VertxManagerState.NONE);
	}

	/**
	 * Allowed only in DEPLOYMENT_SUCCESSFUL. The class name is matched case-insensitively, and
	 * each deployment ID covers every instance started by one deployVerticle call. With
	 * allInstances false, only the first match in iteration order is undeployed.
	 */
	public void undeploy(String fullQualifiedClassName, boolean allInstances) {
		if (!ArrayUtils.contains(
				new VertxManagerState[] { VertxManagerState.DEPLOYMENT_SUCCESSFUL },
				state)) {
			throw new IllegalStateException(
					"Undeployment of single classes is not allowed in the current state '"
							+ state + "'.");
		} else {

			ArrayList<String> deploymentIDs = new ArrayList<String>();

			for (String id : deployedUnits.keySet()) {
				if (deployedUnits.get(id).equalsIgnoreCase(
						fullQualifiedClassName)) {
					deploymentIDs.add(id);
					// Entries leave deployedUnits before Vert.x confirms the undeployment; removal
					// while iterating is permitted on ConcurrentHashMap.
					deployedUnits.remove(id);
					if (!allInstances) {
						break;
					}
				}
			}
			for (String deploymentID : deploymentIDs) {
				final String finalDeploymentID = deploymentID;
				UndeploymentResultHandler undeploymentResultHandler = new UndeploymentResultHandler(
						fullQualifiedClassName, finalDeploymentID);
				if (state == VertxManagerState.PERFORMING_FINAL_UNDEPLOYMENT) {
					undeploymentResultHandlers
							.add(undeploymentResultHandler.getResultHandlerId());
				}
				vertxInstance.undeploy(finalDeploymentID,
						undeploymentResultHandler);
			}
		}
	}

	/**
	 * Matches deployments just as undeploy does, but only records them in unitsToUndeploy for
	 * performStagedUndeployments to act on later.
	 */
	public void stageForUndeployment(String fullQualifiedClassName,
			boolean allInstances) {
		if (!ArrayUtils.contains(new VertxManagerState[] { VertxManagerState.PERFORMING_FINAL_UNDEPLOYMENT },
				state)) {
			throw new IllegalStateException(
					"Staged undeployment is not allowed in the current state '"
							+ state + "'.");
		} else {

			ArrayList<String> deploymentIDs = new ArrayList<String>();

			for (String id : deployedUnits.keySet()) {
				if (deployedUnits.get(id).equalsIgnoreCase(
						fullQualifiedClassName)) {
					deploymentIDs.add(id);
					deployedUnits.remove(id);
					if (!allInstances) {
						break;
					}
				}
			}
			for (String deploymentID : deploymentIDs) {
				final String finalDeploymentID = deploymentID;
				unitsToUndeploy.put(finalDeploymentID, fullQualifiedClassName);
			}
		}
	}

	/**
	 * Starts every staged undeployment. With nothing staged no handler runs, and the state stays
	 * PERFORMING_FINAL_UNDEPLOYMENT.
	 */
	public void performStagedUndeployments() {
		if (!ArrayUtils.contains(new VertxManagerState[] { VertxManagerState.PERFORMING_FINAL_UNDEPLOYMENT },
				state)) {
			throw new IllegalStateException(
					"Staged undeployment is not allowed in the current state '"
							+ state + "'.");
		} else {
			for (String deploymentID : unitsToUndeploy.keySet()) {
				UndeploymentResultHandler undeploymentResultHandler = new UndeploymentResultHandler(
						unitsToUndeploy.get(deploymentID), deploymentID);
				// The UUID is registered before undeploy is called, so the handler finds it to
				// remove.
				undeploymentResultHandlers.add(undeploymentResultHandler
						.getResultHandlerId());
				vertxInstance.undeploy(deploymentID, undeploymentResultHandler);
			}
		}
	}

	/**
	 * Does not inspect asyncResult: every completion is logged as a success and removes its UUID
	 * from the pending list.
	 */
	class UndeploymentResultHandler implements Handler<AsyncResult<Void>> {

		private volatile String deploymentID;
		private volatile String clazz;
		private UUID resultHandlerId;

		public UndeploymentResultHandler(String fqcn, String deploymentID) {
			this.deploymentID = deploymentID;
			this.clazz = fqcn;
			this.resultHandlerId = UUID.randomUUID();
		}

		public UUID getResultHandlerId() {
			return resultHandlerId;
		}

		@Override
		public void handle(AsyncResult<Void> asyncResult) {
			logger.info("SYSTEM: undeployment of {} succeeded ({})",
					getClassName(clazz), deploymentID);
			// ArrayList.remove(Object) removes the entry equal to this UUID.
			undeploymentResultHandlers.remove(resultHandlerId);
			checkUndeploymentState();
		}
	}

	/**
	 * Only during final undeployment does an empty pending list move the state to
	 * UNDEPLOYMENT_SUCCESSFUL.
	 */
	private void checkUndeploymentState() {
		if (state == VertxManagerState.PERFORMING_FINAL_UNDEPLOYMENT) {
			if (undeploymentResultHandlers.size() == 0) {
				setState(VertxManagerState.UNDEPLOYMENT_SUCCESSFUL);
			}
		}
	}

	/**
	 * Returns the text after the last dot, for example "de.x.Foo" gives "Foo"; with no dot,
	 * lastIndexOf gives -1, so the whole string is returned.
	 */
	private static String getClassName(String qualifiedClassName) {
		return qualifiedClassName.substring(qualifiedClassName
				.lastIndexOf(".") + 1);
	}
}
