/*
 * Maps a Geotab RPC method name to the Jackson JavaType its result should be read as, so a
 * response's result can be deserialized generically. Fixed types are built once from the injected
 * mapper's TypeFactory, while Get and GetFeed types are built on each call around the given entity
 * class.
 */
package com.jalrebex.geotab.remote

import com.fasterxml.jackson.databind.JavaType
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.type.TypeFactory
import com.jalrebex.geotab.dto.EntityBase
import com.jalrebex.geotab.dto.GetFeedResult
import com.jalrebex.geotab.dto.LoginResult
import com.jalrebex.geotab.util.InvalidGeotabMethodException
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component
import java.util.ArrayList

@Component
class GeotabResponseResultTypeFactory(
        @Autowired val objectMapper: ObjectMapper
) {

    private val typeFactory: TypeFactory = objectMapper.typeFactory
    private val loginType = typeFactory.constructType(LoginResult::class.java)
    private val stringType = typeFactory.constructType(String::class.java)
    private val arrayType = typeFactory.constructType(ArrayNode::class.java)
    /**
     * Used for Remove and Set, whose results are read as a plain Any.
     */
    private val emptyType = typeFactory.constructType(Any::class.java)

    fun produce(
            method: String,
            entityClass: Class<out EntityBase>? = null): JavaType {

        // For example, produce("Get", X::class.java) yields ArrayList<X>; a name not listed here
        // throws InvalidGeotabMethodException.
        return when (method) {
            "Add" -> stringType
            "Authenticate" -> loginType
            "ExecuteMultiCall" -> arrayType
            "Get" -> typeFactory.constructParametricType(ArrayList::class.java, entityClass)
            "GetFeed" -> typeFactory.constructParametricType(GetFeedResult::class.java, entityClass)
            "GetVersion" -> stringType
            "Remove",
            "Set" -> emptyType
            else -> throw InvalidGeotabMethodException(method)
        }
    }
}
