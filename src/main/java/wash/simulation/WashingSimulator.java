/*
 * Runs a simulated washing machine. The constructor builds one shared WashingState, a
 * WashingSupervisor over it, and a WashingView. startSimulation starts a background thread that
 * advances the physical model in small time steps. It also returns a WashingIO whose calls act
 * directly on that same state, so control code and the simulation thread share one object. The
 * loop stops advancing the model once the state records a failure mode.
 */
package wash.simulation;

import se.evsavia.cs.util.GraphicsAcceleration;
import se.evsavia.cs.util.SwingAccess;
import se.evsavia.cs.util.ThreadUtil;

import wash.io.WashingIO;
import wash.simulation.model.WashingState;
import wash.simulation.model.WashingSupervisor;
import wash.simulation.view.WashingView;

public class WashingSimulator {

  public WashingSimulator(int speed) {
    this.state = new WashingState(speed);
    this.supervisor = new WashingSupervisor(state);
    // The view is created inside SwingAccess.getConfined, and the stored value is whatever
    // startRefreshTimer returns on the new view.
    this.view = SwingAccess.getConfined(() -> new WashingView(state, supervisor).startRefreshTimer());
  }

  /**
   * The thread is created with the object but only started in startSimulation, which can therefore
   * be called only once, since a Thread cannot be started twice.
   */
  private final Thread simulationThread = new Thread(this::runSimulation);
  private final WashingState state;
  private final WashingSupervisor supervisor;
  private final WashingView view;
    
  public WashingIO startSimulation() {
    simulationThread.start();
    return io;
  }

  /**
   * Each method forwards to the shared state; awaitButton blocks until a program button is pressed
   * or a failure is set, and toString gives the supervisor's status report.
   */
  private final WashingIO io = new WashingIO() {
    public void    heat(boolean b)                throws Error     {        state.heat(b);                                      }
    public void    fill(boolean b)                throws Error     {        state.fill(b);                                      }
    public void    drain(boolean b)               throws Error     {        state.drain(b);                                     }
    public void    lock(boolean b)                throws Error     {        state.lock(b);                                      }
    public void    setSpinMode(int mode)          throws Error     {        state.setSpinMode(mode);                            }
    public int     awaitButton()                  throws InterruptedException {
                                                                           return state.awaitButton();                         }
    public double  getWaterLevel()                throws Error     { return state.getWaterLevel();                              }
    public double  getTemperature()               throws Error     { return state.getTemperature();                             }
    public String  toString()                                      { return supervisor.getStatusReport();                       }
  };

  private void runSimulation() {
    // The nominal step is 200 ms of real time divided by speed, with a floor of 10 µs. At speed 50
    // this is 4_000_000 ns (4 ms); at speed 100000 the quotient 2000 ns is raised to 10_000 ns.
    int deltaTNanos = Math.max(200*1000*1000 / state.speed, 10*1000);
    // The step is split into whole milliseconds plus nanoseconds for the sleep call: 4_000_000
    // gives 4 ms and 0 ns, and 10_000 gives 0 ms and 10_000 ns.
    int deltaTMillis = deltaTNanos / 1_000_000, deltaTRemainder = deltaTNanos % 1_000_000;

    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

    long lastTime = System.nanoTime();
    while (state.getFailureMode() == null) {
      ThreadUtil.sleepUninterruptibly(deltaTMillis, deltaTRemainder);
      long currentTime = System.nanoTime();
      // The model gets the measured elapsed time rather than the nominal step, so oversleeping
      // still advances the model by the right amount.
      state.update(currentTime - lastTime);
      lastTime = currentTime;
    }
  }

  static { GraphicsAcceleration.enable(); }
}
