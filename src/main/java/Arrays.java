/*
 * Static helpers that treat fixed-size arrays as unordered slot pools: in Object arrays a null
 * slot is free, and in int arrays a slot holding INT_NULL is free. Adds fill the first free slot.
 * Counts and positional lookups skip free slots, so index n means the n-th occupied slot in array
 * order. Removals free a slot without shifting the rest. An int array must be filled with INT_NULL
 * by resetIntsArray before first use, otherwise its zeros count as stored values.
 * saveIntArrayValues and loadIntArrayValues write and read a count followed by the occupied
 * values.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class Arrays 
{
	/**
	 * Sentinel marking an empty int slot; a real value equal to it cannot be stored, since every
	 * int helper treats it as free.
	 */
	static final int INT_NULL = -1979;

	//object array
	static final int objectsInArray(Object[] objArray)
	{
		int counter = 0;
		for (int i=0;i<objArray.length;i++)
			if (objArray[i] != null) counter ++;

		return counter;
	}

	//object array
	static final Object objectInArray(Object[] objArray, int index)
	{
		// Returns the index-th non-null element, counting only occupied slots; e.g. {null, A,
		// null, B} with index 1 gives B. Returns null when fewer elements exist.
		int counter = 0;
		for (int i=0;i<objArray.length;i++)
			if (objArray[i] != null)
			{
				if (counter == index)
					return objArray[i];

				counter ++;
			}

		return null;
	}

	//object array
	static final void resetObjectsArray(Object[] objArray)
	{
		if (objArray == null)
			return;

		for (int i=0;i<objArray.length;i++)
			objArray[i] = null;
	}

	//object array
	static final void addObjectToArray(Object[] objArray, Object obj)
	{
		// When no slot is null the object is not stored and nothing signals it.
		for (int i=0;i<objArray.length;i++)
			if (objArray[i] == null)
			{
				objArray[i] = obj;
				return;
			}
	}

	//object array
	static final boolean arrayContainsObject(Object[] objArray, Object obj)
	{
		// Compares references with ==, not equals().
		for (int i=0;i<objArray.length;i++)
			if (objArray[i] == obj)
				return true;

		return false;
	}

	//object array
	static final void freeArray(Object[] objArray)
	{
		if (objArray == null)
			return;

		int length = objArray.length;
		for (int i=0;i<length;i++)
			objArray[i] = null;
	}

	//integer based array
	static final void resetIntsArray(int[] intArray)
	{
		final int len = intArray.length;

		for (int i=0;i<len;i++)
			intArray[i] = INT_NULL;
	}

	//integer based array
	static final int addIntToArray(int[] intArray, int intVal)
	{
		final int len = intArray.length;

		// Returns the array position used, or -1 when every slot is occupied.
		for (int i=0;i<len;i++)
			if (intArray[i] == INT_NULL)
			{
				intArray[i] = intVal;
				return i;
			}

		return -1;
	}

	static final int intInArray(int[] intArray, int index)
	{
		int counter = 0;
		final int len = intArray.length;

		// Returns the index-th occupied value in array order, or INT_NULL when fewer than index+1
		// values are stored.
		for (int i=0;i<len;i++)
			if (intArray[i] != INT_NULL)
			{
				if (counter == index)
					return intArray[i];

				counter ++;
			}

		return INT_NULL;
	}

	static final int popIntFromArray(int[] intArray, int index)
	{
		Debug.traceIn("> Arrays.popIntFromArray()");
		int iRetVal = INT_NULL; 
		int counter = 0;
		final int len = intArray.length;
		// Frees and returns the first occupied slot whose rank among occupied slots is at least
		// index; e.g. {7, INT_NULL, 9} with index 1 returns 9 and leaves {7, INT_NULL, INT_NULL}.
		// Returns INT_NULL when no such slot exists.
		for (int i=0;i<len;i++)
		{			
			if (intArray[i] != INT_NULL)
			{
				if (counter >= index)
				{
					iRetVal = intArray[i];
					intArray[i] = INT_NULL;
					Debug.traceOut("< Arrays.popIntFromArray() = "+iRetVal);
					return iRetVal;
				}

				counter ++;
			}
		}
		Debug.traceOut("< Arrays.popIntFromArray() = "+iRetVal);
		return iRetVal;
	}

	static final void changeIntInArray(int[] intArray, int index, int val)
	{
		int counter = 0;
		final int len = intArray.length;

		// Overwrites the index-th occupied slot and does nothing if fewer exist; writing INT_NULL
		// here frees that slot.
		for (int i=0;i<len;i++)
			if (intArray[i] != INT_NULL)
			{
				if (counter == index)
				{
					intArray[i] = val;
					return;
				}

				counter ++;
			}
	}

	static final int intsInArray(int[] intArray)
	{
		int counter = 0; 
		final int len = intArray.length;

		for (int i=0;i<len;i++)
			if (intArray[i] != INT_NULL)
				counter ++;

		return counter;
	}

	static final int countIntInArray(int[] intArray, int intVal)
	{
		int counter = 0; 

		final int len = intArray.length;
		for (int i=0;i<len;i++)
			if (intArray[i] == intVal) counter ++;

		return counter;
	}

	static final boolean arrayContainsInt(int[] intArray, int intVal)
	{
		// Because the INT_NULL test comes first, a search for INT_NULL itself always returns
		// false.
		for (int i=intArray.length-1; i>=0; i--)
			if (intArray[i] != INT_NULL && intArray[i] == intVal)
				return true;

		return false;
	}

	static final void addUniqueIntToArray(int[] intArray, int intVal)
	{
		Debug.traceIn("> addUniqueIntToArray("+intVal+")") ;
		// A value already present is not added again; in that case the current contents are
		// printed.
		if (!arrayContainsInt(intArray, intVal))
		{
			addIntToArray(intArray, intVal);
			Debug.trace("TRUE");
		}
		else
		{
			Debug.trace("FALSE");
			printIntArray(intArray);
		}
		Debug.traceOut("< addUniqueIntToArray()") ;
	}

	static final void addUniqueIntsToArray(int[] intArray, int[] intVals)
	{
		for (int i=0;i<intVals.length;i++)
			addUniqueIntToArray(intArray, intVals[i]);	
	}

	static final void addIntsToArray(int[] intArray, int[] intVals)
	{
		for (int i=0;i<intVals.length;i++)
			addIntToArray(intArray, intVals[i]);	
	}

	static final void swapIntArrayVals(int[] intArray, int idx1, int idx2)
	{
		final int tmp = intArray[idx1];
		intArray[idx1] = intArray[idx2];
		intArray[idx2] = tmp;
	}

	static final void printIntArray(int[] intArray)
	{
		Debug.traceIn("> Arrays.printIntArray()");
		final int len = intsInArray(intArray);
		// Prints only occupied values, each followed by a comma; each intInArray call rescans the
		// array from the start.
		for (int i=0;i<len;i++)
			System.out.print(intInArray(intArray, i)+",");
		System.out.println("");
		Debug.traceOut("< Arrays.printIntArray()");
	}

	static final void removeIntFromArray(int[] intArray, int intVal)
	{
		final int len = intArray.length-1;
		// Scans from the end, so only the last occurrence is freed.
		for (int i=len;i>=0;i--)
			if (intArray[i] == intVal)
			{
				intArray[i] = INT_NULL;
				return;
			}
	}

	static final void saveIntArrayValues(int[] intArray, DataOutputStream data) throws IOException
	{
		// Stream layout is an int count followed by the occupied values in array order.
		final int len = intsInArray(intArray);
		data.writeInt(len);
		for (int i=0;i<len;i++)
			data.writeInt(intInArray(intArray, i));
	}

	static final void loadIntArrayValues(int[] intArray, DataInputStream data) throws IOException
	{
		final int len = data.readInt();
		// After clearing, values are read into positions 0..len-1, so the reloaded array is
		// compacted. The array must have at least len slots.
		resetIntsArray(intArray);
		for (int i=0;i<len;i++)
			intArray[i] = data.readInt();
	}

}
