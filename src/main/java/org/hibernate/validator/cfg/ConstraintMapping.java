/*
 * Gives callers a way to start a constraint mapping for a given bean type. Every mapping context
 * it hands out is built on one ConstraintMappingContext held by this object.
 */
package org.hibernate.validator.cfg;

import org.hibernate.validator.cfg.context.TypeConstraintMappingContext;
import org.hibernate.validator.cfg.context.impl.ConstraintMappingContext;
import org.hibernate.validator.cfg.context.impl.TypeConstraintMappingContextImpl;
import org.hibernate.validator.util.Contracts;

public class ConstraintMapping {

	protected ConstraintMappingContext context;

	public ConstraintMapping() {
		super();
		this.context = new ConstraintMappingContext();
	}
	
	/**
	 * The copy refers to the very same context object as the original, so type() called on either
	 * one builds on shared state.
	 */
	protected ConstraintMapping(ConstraintMapping original) {
		this.context = original.context;
	}
	
    public final <C> TypeConstraintMappingContext<C> type(Class<C> beanType) {
    	Contracts.assertNotNull( beanType, "The bean type must not be null when creating a constraint mapping." );
		return new TypeConstraintMappingContextImpl<C>( beanType, this.context );
	}
	
}
