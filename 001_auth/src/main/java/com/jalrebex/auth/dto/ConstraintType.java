/*
 * Maps each constraint kind to the class that checks and rewrites its constraint text. Each
 * constant validates first, so normalize only sees text that passed, and then returns the
 * normalized form. An IllegalArgumentException from either step is rethrown as
 * DtoValidationException with the same message and the original as cause.
 */
package com.jalrebex.auth.dto;

import com.google.common.base.CaseFormat;
import com.jalrebex.auth.constraint.ColumnConstraint;
import com.jalrebex.auth.constraint.NullConstraint;
import com.jalrebex.auth.constraint.RowConstraint;
import com.jalrebex.auth.exception.DtoValidationException;

// Each constraint type validates and normalizes its own constraint strings, reporting failures as
// DtoValidationException.
public enum ConstraintType {
  COLUMN {
    @Override
    public String validateAndNormalize(String constraint) throws DtoValidationException {
      try {
        ColumnConstraint.validate(constraint);
        return ColumnConstraint.normalize(constraint);
      } catch (IllegalArgumentException error) {
        // Keeping the original as cause lets callers and logs still reach the underlying
        // validation error.
        throw new DtoValidationException(error.getMessage(), error);
      }
    }
  },

  ROW {
    @Override
    public String validateAndNormalize(String constraint) throws DtoValidationException {
      try {
        RowConstraint.validate(constraint);
        return RowConstraint.normalize(constraint);
      } catch (IllegalArgumentException error) {
        throw new DtoValidationException(error.getMessage(), error);
      }
    }
  },

  NULL {
    @Override
    public String validateAndNormalize(String constraint) throws DtoValidationException {
      try {
        NullConstraint.validate(constraint);
        return NullConstraint.normalize(constraint);
      } catch (IllegalArgumentException error) {
        throw new DtoValidationException(error.getMessage(), error);
      }
    }
  };

  public abstract String validateAndNormalize(final String constraint);

  public String getSealName() {
    // Converts the constant name to upper camel case, so ROW gives "Row" and COLUMN gives
    // "Column".
    return CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.UPPER_CAMEL, this.name());
  }
}
