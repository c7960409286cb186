/**
 * A singly linked list of actors behind a head node whose data is null. The newest entry sits
 * right after the head, so head.next is always the last one added.
 */
public final class SpriteList {

	SpriteList next;

	int[] data;

	public SpriteList(int[] data) {
		this.data = data;
	}

	public static final void add(int[] data, SpriteList head) {
		SpriteList node = new SpriteList(data);
		node.next = head.next;
		head.next = node;
	}

	public final void removeNext() {
		if (next != null) {
			next = next.next;
		}
	}

	public final void clear() {
		next = null;
	}
}
