package game;

/**
 * The pool of bullets. Bullets in flight are linked from head through GameObject.next; free ones
 * sit in their own array, so removing a bullet leaves its next link for the loop walking the list.
 */
public final class BulletList {
	public GameObject head;

	private final GameObject[] free;

	private int freeCount;

	public BulletList(GameObject[] pool) {
		this.free = new GameObject[pool.length];
		for (int i = 0; i < pool.length; i++) {
			this.free[i] = pool[i];
		}
		this.freeCount = pool.length;
	}

	public final GameObject acquire() {
		if (this.freeCount == 0) {
			return null;
		}
		// Free bullets are taken from the top of the stack and pushed onto the head of the in-use
		// list.
		GameObject b = this.free[--this.freeCount];
		b.next = this.head;
		this.head = b;
		return b;
	}

	public final void remove(GameObject b) {
		if (this.head == b) {
			this.head = b.next;
		} else {
			GameObject prev = this.head;
			// A bullet that is not in the list returns here without going back to the free stack,
			// so removing it twice never frees it twice.
			while (prev != null && prev.next != b) {
				prev = prev.next;
			}
			if (prev == null) {
				return;
			}
			prev.next = b.next;
		}
		// b.next is left as it is, so a loop standing on b can still step on.
		this.free[this.freeCount++] = b;
	}
}
