package torrotor.renderer;

/**
 * In-place Hoare-partition quicksort on an int array.
 */
public class QuickSort
{

	private int[] values;

	public int[] sort(int values[]) {

		this.values = values;

		// An empty array gives right = -1, so the first call returns at once.
		sort(0, this.values.length - 1);

		return this.values;
	}

	public void sort(int left, int right) {
		if (left >= right) { // termination condition
			return;
		}

		int pivotIndex = partition(left, right); // partition and the pivot

		// Hoare partitioning returns j, not the pivot slot, so the left part must include
		// pivotIndex.
		sort(left, pivotIndex); // sort the elements to the left of pivot

		sort(pivotIndex + 1, right);// sort the elements to the right of pivot
	}

	private int partition(int left, int right) {
		int i = left - 1;
		int j = right + 1;
		int pivot = values[left];
		// The pivot is the first element, so both scans stop inside the range; sorted input costs
		// quadratic time and deep recursion.
		while (i < j) { // do not cross
			while (values[++i] < pivot) // traverse from left to right
				;
			while (values[--j] > pivot) // traverse from right to left
				;
			if (i < j) {
				swap(i, j);
			}
		}
		return j;
	}

	private void swap(int i, int j) {
		int temp = values[i];
		values[i] = values[j];
		values[j] = temp;
	}
    
}
