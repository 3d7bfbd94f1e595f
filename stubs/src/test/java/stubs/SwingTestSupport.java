package stubs;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Steps the plug-in tests take on the event thread, where the plug-ins and the host work.
 */
public final class SwingTestSupport {

	private SwingTestSupport() {
	}

	public static <T> T onEdt(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}

	public static void run(Runnable step) throws Exception {
		SwingUtilities.invokeAndWait(step);
	}

	/**
	 * Checks the condition on the event thread until it holds, for 40 s at the most.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 40000;
		while (!onEdt(condition)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/**
	 * Gives a tick and reads the state on the event thread until the state is the last one, and
	 * returns each state seen.
	 */
	public static List<String> statesUntil(String last, Runnable tick, Callable<String> state) throws Exception {
		List<String> states = new ArrayList<>();
		waitFor(() -> {
			tick.run();
			String now = state.call();
			if (states.isEmpty() || !states.get(states.size() - 1).equals(now)) {
				states.add(now);
			}
			return now.equals(last);
		});
		return states;
	}

	/**
	 * The components of a type below the root, in the order they were added.
	 */
	public static <T extends Component> List<T> all(Container root, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component comp : root.getComponents()) {
			if (type.isInstance(comp)) {
				found.add(type.cast(comp));
			}
			if (comp instanceof Container) {
				found.addAll(all((Container) comp, type));
			}
		}
		return found;
	}

	public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
		return all(root, type).stream().filter(test).findFirst().orElse(null);
	}

	public static AbstractButton button(Container root, String text) {
		return find(root, AbstractButton.class, button -> text.equals(button.getText()));
	}

	/**
	 * Clicks later, so that a modal dialog the click opens does not hold up the test.
	 */
	public static void clickLater(Container root, String text) {
		SwingUtilities.invokeLater(() -> button(root, text).doClick());
	}

	public static <T extends Component> T showing(Class<T> type, Predicate<T> test) throws Exception {
		Object[] found = new Object[1];
		waitFor(() -> {
			for (Window window : Window.getWindows()) {
				if (window.isShowing()) {
					found[0] = type.isInstance(window) && test.test(type.cast(window)) ? window : find(window, type, test);
					if (found[0] != null) {
						return true;
					}
				}
			}
			return false;
		});
		return type.cast(found[0]);
	}

	/**
	 * Waits for a message or question and answers it.
	 */
	public static Object answer(Object value) throws Exception {
		JOptionPane pane = showing(JOptionPane.class, p -> true);
		Object message = pane.getMessage();
		run(() -> pane.setValue(value));
		return message;
	}
}
