package com.dormetor.kit.model;

import com.dormetor.kit.model.field.CNumberField;
import com.dormetor.kit.model.field.CRelationField;

/**
 * An id generators is used to generate unique id for an object when it is created.
 */
public interface CIdGenerator
{
	/**
	 * True when an id can change after creation, as with position-based ids.
	 */
	public boolean isMutable();

	/**
	 * Every generator shown returns null here; ids come from getNextId.
	 */
	public Object getCreateId(CObject obj);

    public Object getNextId(CSession session, CObject obj);




	/**
	 * A sequence generator uses an auxiliary object to fetch idenifiers for newly created objects.
	 */
	public static class SequenceIdGenerator implements CIdGenerator
	{
		private String cclassId; // the id of the class of the object holding the sequence number
		private String fieldId; // the id of the field of the object holding the sequence number


		public SequenceIdGenerator(String cclassId, String fieldId)
		{
			this.cclassId = cclassId;
			this.fieldId = fieldId;
		}

		@Override
		public boolean isMutable()
		{
			return false;
		}

		@Override
		public Object getCreateId(CObject obj)
		{
			return null;
		}

		@Override
		public Object getNextId(CSession session, CObject obj)
		{
            CClass cclass = CClass.get(cclassId);
            CNumberField field = (CNumberField)cclass.getField(fieldId);

			CObject parent = obj.getParent(); // FIXME : we kind of suppose here that the object containing the sequence is in the parent of the object !!
			// The counter must hold a non-null Integer, or unboxing fails.
			int id = (Integer) parent.getCurrentValue(field);
			// Read, increment, write and persist: a stored 41 returns 42 and leaves 42 stored, so
			// every call consumes one number.
			id++;
			parent.setValue(field, id);
			// Persisting the holder lets the next call continue from the new value.
			session.update(parent, false);

			return id;
		}
	}

	/**
	 * A sequence generator that takes the sequence number from the object referenced by a relation field.
	 */
	public static class RelationIdGenerator implements CIdGenerator
	{
		private String relationId; // the id of the relation field to the object containing the counter to get the index from
		private String fieldId; // the id of the field inside the related object holding the sequence number


		public RelationIdGenerator(String relationId, String fieldId)
		{
			this.relationId = relationId;
			this.fieldId = fieldId;
		}

		@Override
		public boolean isMutable()
		{
			return false;
		}

		@Override
		public Object getCreateId(CObject obj)
		{
			return null;
		}

		@Override
		public Object getNextId(CSession session, CObject obj)
		{
			CRelationField rel = (CRelationField) obj.getCClass().getField(relationId);
			CField field = rel.getTargetClass().getField(fieldId);

			// The relation must point at an object, or getInt fails.
			CObject target = (CObject)obj.getCurrentValue(relationId);
			int id = target.getInt(field);
			id++;
			target.setValue(field, id);
			session.update(target, false);

			return id;
		}
	}


	/**
	 * A sequence generator uses an auxiliary object to fetch idenifiers for newly created objects.
	 * This generator is associated with objects that have a parent object; the sequence number
	 * is held by the object the parent refers to through its relation field to the sequence class.
	 */
	public static class IndirectSequenceIdGenerator implements CIdGenerator
	{
		private String cclassId; // the id of the class of the object holding the sequence number
		private String fieldId; // the id of the field of the object holding the sequence number


		public IndirectSequenceIdGenerator(String cclassId, String fieldId)
		{
			this.cclassId = cclassId;
			this.fieldId = fieldId;
		}

		@Override
		public boolean isMutable()
		{
			return false;
		}

		@Override
		public Object getCreateId(CObject obj)
		{
			return null;
		}

		@Override
		public Object getNextId(CSession session, CObject obj)
		{
            CClass cclass = CClass.get(cclassId);
            CNumberField field = (CNumberField)cclass.getField(fieldId);

			CObject parent = obj.getParent();
			// The parent's relation field to the sequence class locates the object that holds the
			// counter.
			CObject target = (CObject) parent.getCurrentValue(parent.getCClass().getRelationField(cclass));
			int id = (Integer) target.getCurrentValue(field);
			id++;
			target.setValue(field, id);
			session.update(target, false);

			return id;
		}
	}

	/**
	 * index generator for use in arraysets. Recovers the index from the parent object itself, inside its
	 * arrayset holding all the objects to be indexed. Note that this is a mutable kind of ID.
	 */
	public static class IndexIdGenerator implements CIdGenerator
	{
		@Override
		public boolean isMutable()
		{
			return true;
		}

		@Override
		public Object getCreateId(CObject obj)
		{
			return null;
		}

		/**
		 * Returns the 1-based index of the object in its parent's set
		 */
		@Override
		public Object getNextId(CSession session, CObject obj)
		{
			CObject parent = obj.getParent();
			CRelationField rel = parent.getCClass().getRelationField(obj.getCClass());
			CObjectSet set = (CObjectSet)parent.getCurrentValue(rel);
			// indexOf gives -1 when obj is absent, so the result is then 0. Removing an earlier
			// element shifts later ids, which is why this generator is mutable.
			int index = set.indexOf(obj);

            return index+1;
		}
	}
}
