package torrotor.jawtracking;

import java.util.ArrayList;

/**
 * Growable stack of int xyz triples stored in fixed-size chunks. Chunks are kept after popping and
 * reused on the next push, so memory never shrinks.
 */
public class JTStack {

	int m_stackIndex;
	int m_stackListIndex;
	
	int m_singleStackSize;
	
	ArrayList<int[]> m_stackList=new ArrayList<int[]>();
	int[] m_currentStack;
	
	public JTStack() {
		m_stackIndex = 0;
		m_stackListIndex  = 0;

		// 96 k ints per stack chunk, a multiple of 3 so xyz triples never span chunks
		m_singleStackSize = 0x18000; 
		
		m_stackList.add(new int[m_singleStackSize]);
		
		m_currentStack = m_stackList.get(m_stackListIndex);
	}

	/**
	 * Writes one triple; when the chunk becomes exactly full it moves on to the next chunk,
	 * reusing an existing one or adding a new one.
	 */
	public void push(int p_x,int p_y,int p_z){
		
		m_currentStack[m_stackIndex]=p_x;
		m_stackIndex++;
		
		m_currentStack[m_stackIndex]=p_y;
		m_stackIndex++;

		m_currentStack[m_stackIndex]=p_z;
		m_stackIndex++;
		
		// Exact equality is enough because triples always fill a chunk evenly.
		if(m_stackIndex == m_singleStackSize){

			m_stackIndex=0;
			m_stackListIndex++;
			if(m_stackListIndex == m_stackList.size()){
				
				// create new int stack
				m_stackList.add(new int[m_singleStackSize]);
			}
			m_currentStack=m_stackList.get(m_stackListIndex);
		}
		
	}
	
	/**
	 * Call only when empty() is false. At index 0 of a later chunk it steps back to the full end
	 * of the previous chunk before reading.
	 */
	public void pop(JTStackXYZ xyz){
		if(m_stackIndex == 0 ){

			m_stackIndex = m_singleStackSize;
			m_stackListIndex--;
			m_currentStack = m_stackList.get(m_stackListIndex);
		}
		
		//get z before x and y as we are reducing the stack variable first
		m_stackIndex--;
		xyz.z=m_currentStack[m_stackIndex];

		m_stackIndex--;
		xyz.y=m_currentStack[m_stackIndex];

		m_stackIndex--;
		xyz.x=m_currentStack[m_stackIndex];
		
	}
	
	/**
	 * Reads only the current chunk, so it needs at least one triple in it; right after a chunk
	 * switch the index is 0 and this would read out of range.
	 */
	public void peek(JTStackXYZ xyz){
		// m_stackIndex points one past the top entry
		xyz.x = m_currentStack[m_stackIndex-3];
		xyz.y = m_currentStack[m_stackIndex-2];
		xyz.z = m_currentStack[m_stackIndex-1];
	}
	
	/**
	 * Empty only at the very start of the first chunk.
	 */
	public boolean empty(){
		return (m_stackIndex==0 && m_stackListIndex==0);
	}
	
}
