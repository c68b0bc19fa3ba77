package DImage.Maths.Spline;

import java.awt.Event;

public class MouseEvent {

	private Event e=null;

	synchronized public void put(Event e){
		// If both the pending and the new event have id MOUSE_DRAG, the new one overwrites the pending
		// one. Any other pair blocks until get() takes the pending event.
		while (this.e != null && (this.e.id != Event.MOUSE_DRAG || e.id != Event.MOUSE_DRAG))try {
			wait();
		} catch (InterruptedException ex) {
			System.err.println("Exception: " + ex);
		}
		this.e = e;
		notify();
	}

	synchronized public Event get(){
		while (e == null)try {
			wait();
		} catch (InterruptedException ex) {
			System.err.println("Exception: " + ex);
		}
		// The woken put() cannot run until this method returns the lock, so it sees e as null.
		notify();
		Event save = e;
		e = null;
		return save;
	}
}
